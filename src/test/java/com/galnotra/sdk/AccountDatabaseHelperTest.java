/*
 * Robolectric tests for the account database. They check that only the six most recently saved
 * accounts are kept, newest first, and that evicting an account also drops its third-party
 * credential. They also check that third-party records and extras round-trip. Finally, they check
 * that saving an account again updates it in place and moves it to the front, and that deleting
 * removes it.
 */
package com.galnotra.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;


import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.constant.LoginType;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AccountDatabaseHelperTest {
    private AccountDatabaseHelper helper;

    @Before
    public void setUp() {
        // A new helper is built before each test on Robolectric's application context, with the
        // given database name and version 2.
        helper = new AccountDatabaseHelper(RuntimeEnvironment.getApplication(), "lilith_sdk_db", null, 2);
    }

    private User save(long uid, LoginType type) throws InterruptedException {
        // Token and name are derived from uid, so assertions can tell which record came back (uid
        // 7 gives "player7").
        User user = new User(uid, "token" + uid, type);
        user.setName("player" + uid);
        assertTrue(helper.saveUser(user));
        // modify_time orders the accounts; keep the saves apart
        Thread.sleep(5);
        return user;
    }

    @Test
    public void keepsTheSixNewestAccountsWithTheirCredentialsAndExtras() throws Exception {
        // Seven accounts are saved in all, uid 1 first, so the limit of six must evict uid 1.
        save(1, LoginType.TYPE_FACEBOOK_LOGIN);
        assertTrue(helper.saveThirdParty(new ThirdPartyLoginInfo(1, LoginType.TYPE_FACEBOOK_LOGIN, "fb-1", "fb-token"), true));
        for (long uid = 2; uid <= 7; uid++) {
            save(uid, LoginType.TYPE_LILITH_LOGIN);
        }

        List<User> recent = helper.getRecentUsers();
        assertEquals(6, recent.size());
        // Index 0 is the newest save (uid 7) and index 5 is the oldest survivor (uid 2).
        assertEquals(7, recent.get(0).getAppUid());
        assertEquals("player7", recent.get(0).getName());
        assertEquals(LoginType.TYPE_LILITH_LOGIN, recent.get(0).getLoginType());
        assertEquals(2, recent.get(5).getAppUid());
        // the oldest account went, and its Facebook credential with it
        assertNull(helper.findUserByUid(1));
        assertNull(helper.findThirdParty(1, LoginType.TYPE_FACEBOOK_LOGIN));

        // Third-party data and extras are checked on uid 7, which survived the eviction.
        assertTrue(helper.saveThirdParty(new ThirdPartyLoginInfo(7, LoginType.TYPE_GOOGLE_LOGIN, "g-7", "g-token"), true));
        ThirdPartyLoginInfo info = helper.findThirdParty(7, LoginType.TYPE_GOOGLE_LOGIN);
        assertEquals("g-7", info.getOpenId());
        assertEquals("g-token", info.getAccessToken());

        Map<String, String> extras = new HashMap<String, String>();
        extras.put("region", "us");
        assertTrue(helper.saveExtras(7, extras, true));
        assertEquals("us", helper.getExtras(7).get("region"));
    }

    @Test
    public void savingAnAccountAgainUpdatesItAndDeletingRemovesIt() throws Exception {
        User user = save(10, LoginType.TYPE_GOOGLE_LOGIN);
        save(11, LoginType.TYPE_LILITH_LOGIN);
        user.setName("renamed");
        // Saving uid 10 again after uid 11 must update its row rather than add one, and must make
        // it the newest.
        assertTrue(helper.saveUser(user));

        List<User> recent = helper.getRecentUsers();
        // There are still two accounts, with uid 10 now first.
        assertEquals(2, recent.size());
        assertEquals(10, recent.get(0).getAppUid());
        assertEquals("renamed", helper.findUserByUid(10).getName());
        assertEquals(10, helper.getLatestUser(LoginType.TYPE_GOOGLE_LOGIN).getAppUid());

        // deleteUser returns true only when a row was removed; the second call finds none.
        assertTrue(helper.deleteUser(10));
        assertFalse(helper.deleteUser(10));
        assertNull(helper.findUserByUid(10));
        assertEquals(1, helper.getRecentUsers().size());
    }
}
