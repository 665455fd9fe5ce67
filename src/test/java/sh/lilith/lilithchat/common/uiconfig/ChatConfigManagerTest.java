/*
 * Runs the chat from init to a rendered message and checks that a sender's labels appear in the
 * label slots named by the chat's UI config. The native init callback is invoked directly, and the
 * test waits until the config manager holds a config. A message then arrives through the broker,
 * its conversation is opened from the main list, and the chat rows are searched for a visible
 * first label. Native graphics mode lets the final screenshot render real pixels.
 */
package sh.lilith.lilithchat.common.uiconfig;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.neevek.android.lib.paginize.PageActivity;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.chat.ChatPage;
import sh.lilith.lilithchat.start.AppStart;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatConfigManagerTest {
    /**
     * Returns the first shown row whose first label slot is visible, or null while there is none,
     * so waitFor can poll it.
     */
    private static View labelledRow(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View label = list.getChildAt(i).findViewById(R.id.lilithchat_sdk_tv_sender_position1);
            if (label != null && label.getVisibility() == View.VISIBLE) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    @Test
    public void aSendersLabelsShowInTheSlotsOfTheChatsUiConfig() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // Points the app's native library directory at the first entry of java.library.path, the
        // folder the native init call loads from in this run.
        RuntimeEnvironment.getApplication().getApplicationInfo().nativeLibraryDir =
                System.getProperty("java.library.path").split(File.pathSeparator)[0];
        // the game's chat init: once the env config is in, the chat loads its UI config
        AppStart.nativeCall(LilithChatInternal.class, "nativeCallbackInit", new Class<?>[]{String.class, String.class},
                "chat-app-key", "en_US");
        // Polls at most 1500 rounds of 20 ms, about 30 seconds, running main-looper work each
        // round. If the config never arrives, the getConfig check below fails.
        for (int i = 0; i < 1500 && ChatConfigManager.getInstance().getConfig() == null; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // The config names title as the first slot.
        assertEquals("title", ChatConfigManager.getInstance().getConfig().firstPosition);

        // A plain text message of type 2 from uid 7. The conversation (2, 7) waited for next is
        // keyed by these numbers.
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray().put(new JSONObject().put("msg_id", 701)
                .put("msg_type", 2).put("target_id", PagesTestEnv.UID).put("uid", 7).put("nickname", "Bob")
                .put("content", "hello knight").put("content_type", 1).put("timestamp", 1000)));
        PagesTestEnv.waitFor("the conversation", () -> ConversationMessageDao.getConversationMessage(2, 7) != null);
        // No navigation bundle is passed, so the main page with the conversation list opens.
        final MainActivity main = PagesTestEnv.openMain(game, null);
        final ListView conversations = (ListView) main.findViewById(R.id.lilithchat_sdk_lv_general_list);
        // the sender's profile with his labels comes with the list's name refresh
        PagesTestEnv.waitFor("the row", () -> conversations.getChildCount() == 1 && "user7".contentEquals(
                ((TextView) conversations.getChildAt(0).findViewById(R.id.lilithchat_sdk_tv_title)).getText()));
        // The click opens the chat page at once, as the check right after it shows.
        conversations.performItemClick(conversations.getChildAt(0), 0, 0);
        assertTrue(main.getTopPage() instanceof ChatPage);

        final ListView messages = (ListView) main.getTopPage().getView().findViewById(R.id.lilithchat_sdk_lv_chat_messages);
        PagesTestEnv.waitFor("the message", () -> labelledRow(messages) != null);
        View row = labelledRow(messages);
        // The first two slots hold the sender's labels, and the unused third slot is hidden.
        assertEquals("Knight of 7", ((TextView) row.findViewById(R.id.lilithchat_sdk_tv_sender_position1)).getText().toString());
        assertEquals("Lv7", ((TextView) row.findViewById(R.id.lilithchat_sdk_tv_sender_position2)).getText().toString());
        assertEquals(View.GONE, row.findViewById(R.id.lilithchat_sdk_tv_sender_position3).getVisibility());
        // Saves a screenshot of the activity under the name chat_labels.
        PagesTestEnv.shot(main, "chat_labels");
    }
}
