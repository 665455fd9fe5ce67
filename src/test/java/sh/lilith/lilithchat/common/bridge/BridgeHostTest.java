/*
 * Drives bridge commands written as custom-scheme links inside a chat notice, from the incoming
 * message to the tapped link. A shared helper pushes a notice into the message broker and waits
 * for it to be stored. It then opens the main activity with a navigation bundle aimed at that
 * chat, finds the rendered notice and clicks its only click span. The first test checks the
 * effects of a chained link: a toast, a started download activity and a closed chat. The second
 * checks a confirmation dialog whose positive button runs its own command.
 */
package sh.lilith.lilithchat.common.bridge;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.text.Spanned;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.MainActivity;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.lib.ui.ClickSpan;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.chat.ChatPage;
import sh.lilith.lilithchat.pages.contactlist.MainPage;

@RunWith(RobolectricTestRunner.class)
public class BridgeHostTest {
    /**
     * Returns the first shown row whose message text is a Spanned, meaning the notice has been
     * rendered with its link spans. It returns null while no such row exists, so waitFor can poll
     * it.
     */
    private static TextView notice(ListView list) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View text = list.getChildAt(i).findViewById(R.id.lilithchat_sdk_tv_message_content);
            if (text instanceof TextView && ((TextView) text).getText() instanceof Spanned) {
                return (TextView) text;
            }
        }
        return null;
    }

    /** A notice with a link in player 7's chat, opened by the game's nav bundle; the user taps the link. */
    private static MainActivity tapNoticeLink(String link) throws Exception {
        PageActivity game = PagesTestEnv.start();
        // This is message type 2 from uid 7 to the test user, with content type 5. The lookup of
        // conversation (2, 7) below depends on these two numbers matching.
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray().put(new JSONObject().put("msg_id", 601)
                .put("msg_type", 2).put("target_id", PagesTestEnv.UID).put("uid", 7).put("nickname", "Bob")
                .put("content", "Gifts are waiting: " + link).put("content_type", 5).put("timestamp", 1000)));
        PagesTestEnv.waitFor("the conversation", () -> ConversationMessageDao.getConversationMessage(2, 7) != null);

        // These bundle keys ask the main activity to open the type 2 chat whose target_id is 7,
        // the conversation just stored.
        Bundle nav = new Bundle();
        nav.putInt("nav_to_lilith_chat_ui_type", 2);
        nav.putString("nav_to_lilith_chat_ui_param", "{\"target_id\": 7}");
        final MainActivity main = PagesTestEnv.openMain(game, nav);
        PagesTestEnv.waitFor("the chat", () -> main.getTopPage() instanceof ChatPage);
        final ListView list = (ListView) main.getTopPage().getView().findViewById(R.id.lilithchat_sdk_lv_chat_messages);
        PagesTestEnv.waitFor("the notice", () -> notice(list) != null);
        TextView text = notice(list);
        ClickSpan[] spans = ((Spanned) text.getText()).getSpans(0, text.length(), ClickSpan.class);
        // The notice must carry exactly one click span, the one over the link.
        assertEquals(1, spans.length);
        spans[0].onClick(text);
        return main;
    }

    private static String toast() {
        // Assumes the latest toast's view is a TextView.
        return ((TextView) ShadowToast.getLatestToast().getView()).getText().toString();
    }

    @Test
    public void aLinkInANoticeShowsItsToastOpensTheDownloadAndClosesTheChat() throws Exception {
        // the phone has the QQ browser (not the UC one), which the download prefers to the system's choice
        ComponentName browser = new ComponentName("com.tencent.mtt", "com.tencent.mtt.MainActivity");
        // The browser activity is added with a launcher intent filter, so that a query for
        // launcher activities in that package finds it when the download picks a browser.
        ShadowPackageManager packages = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        packages.addActivityIfNotPresent(browser);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        packages.addIntentFilterForActivity(browser, launcher);

        // The dispatchEach list is split on backticks into three commands: a toast, a download of
        // the given url, and a page close without animation.
        MainActivity main = tapNoticeLink("wh://common/dispatchEach?list=wh://common/toast?msg=Welcome"
                + "`wh://common/download?url=https://dl.example/gift.apk`wh://page/close?anim=false");
        assertEquals("Welcome", toast());
        Intent download = shadowOf(main).getNextStartedActivity();
        assertEquals("com.tencent.mtt", download.getComponent().getPackageName());
        assertEquals(Intent.ACTION_VIEW, download.getAction());
        assertEquals("https://dl.example/gift.apk", download.getDataString());
        // The close command has popped the chat, leaving the main page on top.
        assertTrue(main.getTopPage() instanceof MainPage);
    }

    @Test
    public void aQuestionDialogRunsTheConfirmedCommand() throws Exception {
        // The content is percent-encoded in the link and appears decoded in the dialog's message.
        tapNoticeLink("wh://page/questionDialog?title=Gifts&content=Claim%20them?&confirmAction=wh://common/toast?msg=Claimed");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Claim them?", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work the button click posted to the main looper, so the confirmed toast exists
        // before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Claimed", toast());
    }
}
