/*
 * Robolectric tests for RootActivity. The first test prepares a JS bundle file, starts the chat
 * with ReactTestEnv, fires native callbacks at it and checks that the chat's React root view lives
 * in RootActivity's window and becomes visible; the chat is always stopped in finally. The second
 * test shows that onActivityResult and onRequestPermissionsResult reach MessageDispatcher
 * listeners as events. Both wait by polling, because the effects arrive asynchronously.
 */
package sh.lilith.lilithchat.activities;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import sh.lilith.lilithchat.common.events.EventListener;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.common.events.MessageEvent.MessageType;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.ReactTestEnv;

@RunWith(RobolectricTestRunner.class)
public class RootActivityTest {
    @Test
    public void hostsTheChatsReactViewInItsOwnWindow() throws Exception {
        // the chat's JS bundle, as the chat keeps a downloaded one; the game started the chat
        File bundle = new File(RuntimeEnvironment.getApplication().getFilesDir(), "rn_bundle/index.android.bundle");
        // The rn_bundle directory may not exist yet, and writing the file would fail without it.
        bundle.getParentFile().mkdirs();
        Files.write(bundle.toPath(), "// chat bundle\n".getBytes(StandardCharsets.UTF_8));
        ReactTestEnv.startChat();
        try {
            RootActivity root = Robolectric.buildActivity(RootActivity.class).setup().get();
            // another player signs in: the chat builds its React view in the activity it is attached to
            ReactTestEnv.nativeCall("nativeCallbackSetUserInfo", new Class<?>[]{long.class, String.class, String.class},
                    ReactTestEnv.UID + 1, "session", "s1");
            // Waits until the view exists and is attached, because the user-info callback builds
            // it asynchronously.
            ReactTestEnv.waitFor("the chat's React view", () -> ReactViewManager.getInstance().getReactRootView() != null
                    && ReactViewManager.getInstance().getReactRootView().getParent() != null);
            View view = ReactViewManager.getInstance().getReactRootView();
            // Sharing the root view proves the React view is attached inside RootActivity's decor
            // view.
            assertSame(root.getWindow().getDecorView(), view.getRootView());

            // The start-UI callback gets 1 and a JSON target, and must make the already attached
            // view visible.
            ReactTestEnv.nativeCall("nativeCallbackStartLilithChatUI", new Class<?>[]{int.class, String.class}, 1, "{\"target_id\":7}");
            ReactTestEnv.waitFor("the chat shown", () -> view.getVisibility() == View.VISIBLE);
        } finally {
            // Stopping in finally keeps a running chat from reaching later tests, even after a
            // failed assertion.
            ReactTestEnv.stopChat();
        }
    }

    @Test
    public void resultsReachTheChatAsEvents() throws Exception {
        // Gives the chat an activity to work with without running that activity's lifecycle.
        LilithChatInternal.getInstance().setActivity(Robolectric.buildActivity(Activity.class).get());
        final List<Object[]> results = new ArrayList<>();
        final List<Object[]> permissions = new ArrayList<>();
        EventListener listener = new EventListener() {
            @Override
            public void onReceiveMessage(MessageEvent event) {
                // Payload index 0 is the request code, 1 the result code for results, and 2 the
                // grant results for permissions. Other codes are skipped, since other events may
                // reach this listener.
                Object[] payload = (Object[]) event.payload;
                // only this test's request codes
                if (Integer.valueOf(2004).equals(payload[0])) {
                    results.add(payload);
                } else if (Integer.valueOf(2001).equals(payload[0])) {
                    permissions.add(payload);
                }
            }
        };
        MessageDispatcher.getInstance().addListener(MessageType.ACTIVITY_RESULT_CALLBACK, listener);
        MessageDispatcher.getInstance().addListener(MessageType.REQUEST_PERMISSION_CALLBACK, listener);

        RootActivity activity = Robolectric.buildActivity(RootActivity.class).get();
        activity.onActivityResult(2004, Activity.RESULT_OK, null);
        activity.onRequestPermissionsResult(2001, new String[]{"android.permission.CAMERA"}, new int[]{0});
        // Up to 3000 passes of a 10 ms sleep and a looper idle, stopping once both lists have an
        // entry. If the loop runs out instead, get(0) fails on an empty list.
        for (int i = 0; i < 3000 && (results.isEmpty() || permissions.isEmpty()); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Removed from every type, so it cannot collect events during later tests.
        MessageDispatcher.getInstance().removeListenerFromAll(listener);

        assertEquals(Activity.RESULT_OK, results.get(0)[1]);
        assertArrayEquals(new int[]{0}, (int[]) permissions.get(0)[2]);
    }
}
