package sh.lilith.lilithchat.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.galnotra.sdk.LilithSDK;
import com.galnotra.sdk.SdkRuntime;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.session.SessionManager;

/** The README's start: both parts come up. */
public class AppStartTest extends AppStart {
    @Test
    @Override
    public void start() throws Exception {
        boot();
        // The SDK process ran its start and set up the runtime; the game's process got the service's binder.
        assertTrue(sdkProcessSdk.isSDKProcess());
        assertSame(RuntimeEnvironment.getApplication(), SdkRuntime.getInstance().getContext());
        assertNotNull(SdkRuntime.getInstance().getManager(0));
        assertTrue(LilithSDK.getInstance().isMainProcess());
        assertNotNull(LilithSDK.getInstance().getRemoteService());
        // The chat holds the launcher and the user the game gave it.
        assertSame(activity, ReactViewManager.getInstance().getActivity());
        assertEquals(10001L, SessionManager.getInstance().getCurrentUser().uid);
    }
}
