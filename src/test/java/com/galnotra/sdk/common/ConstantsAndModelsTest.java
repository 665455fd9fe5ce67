/*
 * Checks the SDK's small value types, each built straight from literal input with no shared state.
 * It covers mapping server login and auth codes to LoginType, a User keeping binding data per
 * login type, and parsing a paged game-request response from JSON.
 */
package com.galnotra.sdk.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.galnotra.sdk.base.model.GameRequestResponse;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ConstantsAndModelsTest {
    @Test
    public void loginTypeParsesServerCodes() {
        // parseValue takes the login code first and the auth code second. For example, (1, 1)
        // picks the mobile login.
        assertEquals(LoginType.TYPE_MOBILE_LOGIN, LoginType.parseValue(1, 1));
        // An auth type the code doesn't have, or none, gives the code's first type.
        assertEquals(LoginType.TYPE_LILITH_LOGIN, LoginType.parseValue(1, -1));
        // Code 2 with the unknown auth code 9 falls back to code 2's first type, the Facebook
        // login.
        assertEquals(LoginType.TYPE_FACEBOOK_LOGIN, LoginType.parseValue(2, 9));
        // A login code that no type has gives null, not a default type.
        assertNull(LoginType.parseValue(10, -1));
        // This is a round trip: every constant must come back from its own pair of codes, so no
        // two constants may share a pair.
        for (LoginType t : LoginType.values()) {
            assertEquals(t, LoginType.parseValue(t.getLoginType(), t.getAuthType()));
        }
    }

    @Test
    public void userKeepsBindingOfItsLoginType() {
        java.util.Map<String, String> bind = new java.util.HashMap<>();
        bind.put("bound_id", "fb-7");
        User user = new User(42L, "tok", LoginType.TYPE_FACEBOOK_LOGIN, bind);
        // The binding map is filed under the user's login type in userInfo and read back with that
        // same type.
        assertEquals("fb-7", user.userInfo.getLoginTypeInfo(LoginType.TYPE_FACEBOOK_LOGIN).get("bound_id"));
        // The numeric id 42L comes back from getUuid as the string "42".
        assertEquals("42", user.getUuid());
    }

    @Test
    public void gameRequestPageSkipsEmptyRequests() throws Exception {
        // Of the three request entries, only {"req_id":"r1","from":5} is kept. The empty object
        // and the bare number 7 are dropped, which gives size 1.
        GameRequestResponse page = GameRequestResponse.parse(new JSONObject(
                "{\"page\":2,\"has_next\":true,\"requests\":[{\"req_id\":\"r1\",\"from\":5},{},7]}"));
        assertEquals(2, page.getPage());
        assertEquals(true, page.hasNext());
        assertEquals(1, page.getRequests().size());
        // The numeric "from" value 5 is read back as the string "5".
        assertEquals("5", page.getRequests().get(0).get("from"));
        // Null input gives a null page rather than an empty one.
        assertNull(GameRequestResponse.parse(null));
    }
}
