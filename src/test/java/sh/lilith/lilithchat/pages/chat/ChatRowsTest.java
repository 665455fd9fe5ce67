/*
 * Feeds pushed chat messages through ChatMessageBroker as JSON and checks the chat page's rows for
 * them. Each test waits on ConversationMessageDao for conversation (2, 7) to be stored, then opens
 * the page with ChatPageTest.openChat. It then checks row kinds, profile labels, translation icons
 * and voice playback. Every message comes from the pushed helper, so sender, type and timestamps
 * are the same across tests.
 */
package sh.lilith.lilithchat.pages.chat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.UserBasicInfoDao;
import sh.lilith.lilithchat.common.db.UserInfoCache;
import sh.lilith.lilithchat.common.init.StartupTask;
import sh.lilith.lilithchat.common.uiconfig.ChatConfigManager;
import sh.lilith.lilithchat.im.ChatMessageBroker;
import sh.lilith.lilithchat.im.message.MessageItem;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pages.PagesTestEnv;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pages.chat.voice.VoiceMessageHelper;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.start.AppStart;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChatRowsTest {
    /**
     * Builds one pushed message from sender 7 ("Bob") to the test player with msg_type 2, which
     * the tests look up as conversation (2, 7). ext_content is sent as a JSON string, or as an
     * empty string when ext is null. The timestamp grows by 1000 ms per id, so id 3 is
     * 1700000003000.
     */
    static JSONObject pushed(int id, int contentType, String content, JSONObject ext) throws Exception {
        return new JSONObject().put("msg_id", id).put("msg_type", 2).put("target_id", PagesTestEnv.UID).put("uid", 7)
                .put("nickname", "Bob").put("content", content).put("content_type", contentType)
                .put("ext_content", ext != null ? ext.toString() : "").put("timestamp", 1700000000000L + id * 1000L);
    }

    @Test
    public void eachKindOfMessageGetsItsRow() throws Exception {
        PageActivity game = PagesTestEnv.start();
        JSONArray messages = new JSONArray()
                .put(pushed(1, 1, "hello", null))
                .put(pushed(2, 2, "http://127.0.0.1/voice/2.amr", new JSONObject().put("duration", 3)))
                .put(pushed(3, 3, "http://127.0.0.1/image/3.png", new JSONObject().put("width", 40).put("height", 30)))
                .put(pushed(4, 5, "Bob joined", null))
                .put(pushed(5, 6, "[smile]", new JSONObject().put("id", 0)))
                .put(pushed(6, 8, "[location]", new JSONObject().put("x", 1).put("y", 2)))
                .put(pushed(7, 9, "[video]", new JSONObject().put("title", "Battle")))
                .put(pushed(8, 10, "[card]", new JSONObject().put("title", "Card")))
                .put(pushed(9, 99, "?", null));
        // Storing happens off the test's thread, so the wait below ends only once id 9, the last
        // one pushed, is the conversation's latest message.
        ChatMessageBroker.getInstance().handleMessageArray(messages);
        PagesTestEnv.waitFor("the conversation", () -> {
            ConversationMessage c = ConversationMessageDao.getConversationMessage(2, 7);
            return c != null && c.lastMsgId == 9;
        });

        final ChatPage page = ChatPageTest.openChat(game, 2, 7);
        // Nine messages give ten rows, because a timestamp row comes first, as the expected kinds
        // list shows.
        PagesTestEnv.waitFor("the rows", () -> page.items.size() >= 10);
        List<String> kinds = new ArrayList<>();
        for (MessageItem item : page.items) {
            kinds.add(item.getClass().getSimpleName());
        }
        // Rows keep push order; content type 99, which no kind handles, falls to
        // UnknownReceivedItem.
        assertEquals(Arrays.asList("TimestampMessage", "TextReceivedItem", "ReceivedVoiceItem", "ImageReceivedItem",
                "NotificationItem", "EmotionMessageCell", "ShareCardReceivedItem", "BattleVideoItem",
                "ComplexMultipleReceivedItem", "UnknownReceivedItem"), kinds);
        ListView list = (ListView) page.getView().findViewById(R.id.lilithchat_sdk_lv_chat_messages);
        // every row draws
        for (int i = 0; i < page.items.size(); i++) {
            // A null convertView makes the adapter build each row from scratch, so every kind's
            // binding runs once.
            list.getAdapter().getView(i, null, list);
        }
        PagesTestEnv.shot(page.getContext(), "chat_rows");
    }

    /** A location card from a player whose profile the chat stored before: read back, it draws with his labels. */
    @Test
    public void aCardFromAPlayerReadBackFromTheDatabaseDrawsWithHisLabels() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // the chat's UI config, as it loads once the env config is in
        StartupTask.start();
        PagesTestEnv.waitFor("the UI config", () -> ChatConfigManager.getInstance().getConfig() != null);
        // Fetches sender 7's profile, and the next wait lasts until UserBasicInfoDao has stored
        // it.
        UserInfoCache.getInstance().prefetchUserInfo(7);
        PagesTestEnv.waitFor("the stored profile", () -> UserBasicInfoDao.getUserBasicInfo(7) != null);
        // a later session: the profile is only in the database
        UserInfoCache.getInstance().clearCache();
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray()
                .put(pushed(1, 8, "[location]", new JSONObject().put("name", "North").put("icon_url", ""))));
        PagesTestEnv.waitFor("the conversation", () -> ConversationMessageDao.getConversationMessage(2, 7) != null);

        final ChatPage page = ChatPageTest.openChat(game, 2, 7);
        // Two children: the timestamp row and the location card.
        PagesTestEnv.waitFor("the card", () -> page.listView.getChildCount() == 2);
        View card = page.listView.getChildAt(1);
        assertEquals("Knight of 7", ((TextView) card.findViewById(R.id.lilithchat_sdk_tv_sender_position1)).getText().toString());
        PagesTestEnv.shot(page.getContext(), "chat_card");
    }

    @Test
    public void withTheGamesTranslationSwitchOnAMessageInAnotherLanguageOffersTranslation() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // as the game starts the chat (the device's language, en_US) and turns translation on
        AppStart.nativeCall(LilithChatInternal.class, "nativeCallbackPreInit", new Class<?>[]{Object.class, int.class}, game, 1);
        AppStart.nativeCall(LilithChatInternal.class, "nativeCallbackSetIsShowTranslation", new Class<?>[]{boolean.class}, true);
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray()
                .put(pushed(1, 1, "bonjour", new JSONObject().put("source_lang", "fr")))
                .put(pushed(2, 1, "hello", new JSONObject().put("source_lang", "en"))));
        PagesTestEnv.waitFor("the conversation", () -> {
            ConversationMessage c = ConversationMessageDao.getConversationMessage(2, 7);
            return c != null && c.lastMsgId == 2;
        });

        final ChatPage page = ChatPageTest.openChat(game, 2, 7);
        // Three children: the timestamp row, then "bonjour" (fr) and "hello" (en).
        PagesTestEnv.waitFor("the rows", () -> page.listView.getChildCount() == 3);
        // Only the French message gets the translate icon; the English one matches the device
        // language.
        assertEquals(View.VISIBLE, page.listView.getChildAt(1).findViewById(R.id.lilithchat_sdk_iv_translate).getVisibility());
        assertEquals(View.GONE, page.listView.getChildAt(2).findViewById(R.id.lilithchat_sdk_iv_translate).getVisibility());
    }

    /** Two voices pushed to a player's chat: tapping the first plays it, then the next unplayed one plays by itself. */
    @Test
    public void tappingAVoiceRowPlaysItThenTheNextUnplayedOne() throws Exception {
        PageActivity game = PagesTestEnv.start();
        // Gives each voice file a duration of (length − 6) × 20 ms. The 106-byte first file gives
        // 2000 ms and the 56-byte second gives 1000 ms, matching the 2 and 1 second durations
        // pushed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(
                (int) (ChatVoiceTest.fileOf(source).length() - 6) * 20, 0));
        // the stand-in serves /voice/<name>-<seconds>.amr: its length follows the seconds
        String base = PagesTestEnv.getBaseUrl() + "/voice/";
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray()
                .put(ChatRowsTest.pushed(1, 2, base + "first-2.amr", new JSONObject().put("duration", 2)))
                .put(ChatRowsTest.pushed(2, 2, base + "second-1.amr", new JSONObject().put("duration", 1))));
        PagesTestEnv.waitFor("the conversation", () -> {
            ConversationMessage c = ConversationMessageDao.getConversationMessage(2, 7);
            return c != null && c.lastMsgId == 2;
        });
        final ChatPage page = ChatPageTest.openChat(game, 2, 7);
        PagesTestEnv.waitFor("the rows", () -> page.listView.getChildCount() >= 3);
        // Index 0 is the timestamp row, so the two voices are items 1 and 2.
        final ChatMessage first = page.items.get(1).getMessage();
        final ChatMessage second = page.items.get(2).getMessage();
        final String firstFile = VoiceDownloader.getCachePath(game, first.content);
        final String secondFile = VoiceDownloader.getCachePath(game, second.content);
        // Playback starts only after both downloads are complete, at the lengths the duration
        // arithmetic above relies on.
        PagesTestEnv.waitFor("the downloads", () -> new File(firstFile).length() == 106 && new File(secondFile).length() == 56);

        PlayButton button = (PlayButton) page.listView.getChildAt(1).findViewById(R.id.pb_control);
        final List<String> played = new ArrayList<>();
        // Records the path of each voice whose playback completes, in order.
        VoicePlayHelper.getInstance().addListener(new VoicePlayHelper.VoicePlayListener() {
            public void onStart(int duration) {
            }

            public void onComplete(ChatMessage message, String path) {
                played.add(path);
            }

            public void onFocusStop(ChatMessage message, String path) {
            }

            public void onError(String message) {
            }
        });
        button.performClick();
        assertTrue(button.isPlaying());
        assertTrue(VoicePlayHelper.getInstance().isPlayingPath(firstFile));
        // read
        assertEquals(1280, first.getStatus());
        PagesTestEnv.shot(page.getContext(), "chat_voice_playing");

        // Moving the main looper clock by 2000 ms ends the first voice, and the helper then starts
        // the unplayed second one by itself.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        PagesTestEnv.waitFor("the next voice", () -> second.getStatus() == 1280);
        // Another 1000 ms lets the second voice finish, so both completions are recorded.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(Arrays.asList(firstFile, secondFile), played);
        assertFalse(button.isPlaying());
        // Playing the second voice cleared its unread dot.
        assertEquals(View.GONE, page.listView.getChildAt(2).findViewById(R.id.lilithchat_sdk_iv_unread).getVisibility());
        // The second voice was fetched from the stub server.
        assertTrue(StubServer.device().requests().toString().contains("/voice/second-1.amr"));

        // the button bound next to a voice still sending shows that one's state, not the playing first's
        button.performClick();
        // The click starts the first voice again, so the rebinding below is checked while
        // something is playing.
        assertTrue(button.isPlaying());
        // Rebinding to a locally created voice with a device path and status 0 shows that
        // message's state, which is not playing.
        VoiceMessageHelper.bindVoice(button, ChatMessage.create(ConversationKey.of(2, 7), PagesTestEnv.UID, 2, "/sdcard/rec.amr", null), 0);
        assertFalse(button.isPlaying());
    }
}
