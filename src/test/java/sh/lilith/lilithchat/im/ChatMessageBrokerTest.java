/*
 * Drives ChatMessageBroker against a real per-user database for uid 42, in both directions: an
 * outgoing message that is stored, listed as its conversation's latest and ends in status 768, and
 * a pushed message stored as unread in the sender's conversation. Before each test, login sets up
 * the schema, MessageStorage and SessionManager for that same uid, and close disposes the
 * ActiveAndroid cache afterwards. Results arrive on other threads, so both tests poll with sleeps
 * and read the stored count through storedCount.
 */
package sh.lilith.lilithchat.im;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.activeandroid.Cache;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.common.db.ConversationMessageDao;
import sh.lilith.lilithchat.common.db.DbSchemaUpdater;
import sh.lilith.lilithchat.im.storage.ConversationKey;
import sh.lilith.lilithchat.im.storage.MessageStorage;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.pojo.ConversationMessage;
import sh.lilith.lilithchat.session.SessionManager;

/** Sending a message: stored and listed first, then failed when the IM connection is not there. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageBrokerTest {
    @Before
    public void login() {
        Application app = RuntimeEnvironment.getApplication();
        // Schema, storage and session must all agree on uid 42; the pushed message's target_id
        // below uses the same value.
        DbSchemaUpdater.initDatabaseForUser(app, 42);
        MessageStorage.getInstance().init(app, 42);
        SessionManager.getInstance().setUid(42);
        // Only makes sure the singleton exists before the broker runs; the returned instance is
        // not used.
        LilithChatInternal.getInstance();
    }

    @After
    public void close() {
        Cache.dispose();
    }

    @Test
    public void sentMessageIsStoredListedAndFailsWithoutConnection() throws Exception {
        ChatMessage msg = ChatMessage.create(ConversationKey.of(2, 7L), 42L, 1, "hello", null);
        ChatMessageBroker.getInstance().sendMessage(msg, "Bob", "http://127.0.0.1/bob.png");

        // Polls for at most 600 rounds of 50 ms, 30 s in all, idling the main looper each round so
        // callbacks the broker posts there can run; the loop ends early once the status reaches
        // 768.
        for (int i = 0; i < 600 && msg.getStatus() != 768; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(768, msg.getStatus());
        assertTrue(msg.getKey() != null);

        // The conversation is (2, 7): the sender name and content come from the sendMessage
        // arguments, and the user's own message leaves unreadCount at 0.
        ConversationMessage cm = ConversationMessageDao.getConversationMessage(2, 7L);
        assertEquals("Bob", cm.senderName);
        assertEquals("hello", cm.content);
        assertEquals(0, cm.unreadCount);

        assertEquals(1, storedCount(ConversationKey.of(2, 7L)));
    }

    /** Runs behind the storage's earlier work (one serial queue), so it also waits for that. */
    public static int storedCount(ConversationKey conversation) throws InterruptedException {
        // The count arrives on a callback from another thread, so a one-element array carries it
        // out and the latch blocks the caller until it is set; ten seconds without the callback
        // fails the assertion.
        final CountDownLatch counted = new CountDownLatch(1);
        final int[] count = new int[1];
        MessageStorage.getInstance().loadMessageCount(conversation, new BaseMessageCell() {
            @Override
            public void onCountLoaded(int c) {
                count[0] = c;
                counted.countDown();
            }
        });
        assertTrue(counted.await(10, TimeUnit.SECONDS));
        return count[0];
    }

    @Test
    public void receivedMessageIsStoredInTheSendersConversationAsUnread() throws Exception {
        // From uid 7 to target 42, the logged-in user, with msg_type 2: the assertions below find
        // it in conversation (2, 7), keyed by the sender rather than the target.
        JSONObject pushed = new JSONObject().put("msg_id", 501).put("msg_type", 2).put("target_id", 42)
                .put("uid", 7).put("nickname", "Bob").put("content", "hi").put("content_type", 1)
                .put("timestamp", 1000);
        ChatMessageBroker.getInstance().handleMessageArray(new JSONArray().put(pushed));

        ConversationMessage cm = null;
        // Reads the DAO directly for up to 30 s, until a row exists and its unread count is
        // non-zero.
        for (int i = 0; i < 600 && (cm == null || cm.unreadCount == 0); i++) {
            Thread.sleep(50);
            cm = ConversationMessageDao.getConversationMessage(2, 7L);
        }
        assertEquals(1, cm.unreadCount);
        assertEquals("hi", cm.content);
        // lastMsgId takes the pushed msg_id, 501.
        assertEquals(501L, cm.lastMsgId);
        assertEquals(1, storedCount(ConversationKey.of(2, 7L)));
    }
}
