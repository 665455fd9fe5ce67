/*
 * Runs the inherited boot() once and then checks the state it leaves in the SDK and chat
 * singletons and in fields inherited from AppStart. The checks cover both processes of the SDK,
 * the chat's activity, user and top page, one HTTPS call made through the SDK's own engine, and
 * the IM and support logins seen by the inherited server objects. Every check reads state that
 * boot() must already have set, so boot() has to stay the first call.
 */
package sh.lilith.lilithchat.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkRuntime;

import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.HttpRequestEngine;
import com.galnotra.sdk.common.util.DeviceUtils;
import com.teldevo.support.Support;
import com.teldevo.support.utils.CommonUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.pages.contactlist.MainPage;
import sh.lilith.lilithchat.sdk.SdkSettings;
import sh.lilith.lilithchat.session.SessionManager;

/** The README's start: both parts come up. */
public class AppStartTest extends AppStart {
    @Test
    @Override
    public void start() throws Exception {
        boot();
        // The SDK process ran its start and set up the runtime; the game's process got the service's binder.
        assertTrue(sdkProcessSdk.isSDKProcess());
        // assertSame compares identity, so a different or wrapped Context fails here even if it
        // belongs to the same application.
        assertSame(RuntimeEnvironment.getApplication(), SdkRuntime.getInstance().getContext());
        assertNotNull(SdkRuntime.getInstance().getManager(0));
        assertTrue(LilithSDK.getInstance().isMainProcess());
        assertNotNull(LilithSDK.getInstance().getRemoteService());
        // The chat holds the launcher and the user the game gave it.
        assertSame(activity, ReactViewManager.getInstance().getActivity());
        // The same uid, 10001, is checked as online at the IM server further down, so the two
        // assertions must change together.
        assertEquals(10001L, SessionManager.getInstance().getCurrentUser().uid);
        // The game's open call showed the chat's main page.
        assertTrue(chat.getTopPage() instanceof MainPage);
        // The code's own hosts reach the stand-in: the SDK's API host through HttpRequestEngine, and the chat's
        // env config, whose answer names the host the request came to.
        Map<String, String> form = new HashMap<>();
        form.put("version", "0");
        // Host and port come from ActionRegistry.ApiConstants, so this request goes wherever the
        // SDK's own API calls go.
        HttpRequestEngine.HttpResult version = SdkRuntime.getInstance().getHttpsEngine().requestHttps(
                ActionRegistry.ApiConstants.getServerHost(), ActionRegistry.ApiConstants.getServerPort(),
                "/api/sdk/version", form, null, 0);
        // The body is the failure message, so a false flag shows what the server sent; a body that
        // is not JSON makes the JSONObject constructor throw JSONException, and the test then ends
        // with an error rather than a failed assertion.
        assertTrue(version.getBody(), new JSONObject(version.getBody()).getBoolean("upgrade"));
        assertTrue(received("/api/im/env"));
        assertEquals("https://" + SdkSettings.envHosts.get(0), SdkSettings.getInstance().getBizHost());
        // The chat core logged the user in to the IM stand-in at the env config's IM host and port.
        assertTrue(server.im().isOnline(10001L));
        // The support kit logged the device's user in, and the stand-in saw that login.
        assertEquals(DeviceUtils.getEmulatorCompatUniqueId(RuntimeEnvironment.getApplication()), Support.userId);
        assertNotNull(support.getDevice(CommonUtils.getDeviceId()));
    }
}
