/*
 * Exercises MessageStorage for user 42 in conversation (2, 7): inserting batches through its
 * store, counting, and loading windows of messages through its loader. Every call answers on a
 * callback, so each helper blocks on a latch for up to ten seconds and hands back what the
 * callback saw. Messages are split by server id into partition tables per conversation, a server
 * id or unique index already stored is not stored a second time, and a window can be anchored at
 * the newest message or around a given server id.
 */
package sh.lilith.lilithchat.im.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.Cache;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import sh.lilith.lilithchat.common.db.DbSchemaUpdater;
import sh.lilith.lilithchat.common.db.TableNames;
import sh.lilith.lilithchat.im.BaseMessageCell;
import sh.lilith.lilithchat.pojo.ChatMessage;

/** The per-user message store: partition tables per conversation, de-duplication, load windows. */
@RunWith(RobolectricTestRunner.class)
public class MessageStorageTest {
    private final ConversationKey conv = ConversationKey.of(2, 7L);
    private final MessageStorage storage = MessageStorage.getInstance();

    @Before
    public void openUserDatabase() {
        Application app = RuntimeEnvironment.getApplication();
        // The schema has to exist for uid 42 before storage.init opens the store for that uid.
        DbSchemaUpdater.initDatabaseForUser(app, 42);
        storage.init(app, 42);
    }

    @After
    public void close() {
        Cache.dispose();
    }

    private static ChatMessage message(long msgId, long timestamp) {
        return message(msgId, timestamp, null);
    }

    /**
     * Every message is from uid 100 in conversation (2, 7); msgId and timestamp are set after
     * create, so a test can give ids out of order, or 0 for a message with no server id.
     */
    private static ChatMessage message(long msgId, long timestamp, JSONObject ext) {
        ChatMessage msg = ChatMessage.create(ConversationKey.of(2, 7L), 100L, 1, "text " + msgId, ext);
        msg.msgId = msgId;
        msg.timestamp = timestamp;
        return msg;
    }

    private Map<ConversationKey, List<ChatMessage>> insert(ChatMessage... msgs) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final Object[] out = new Object[1];
        // The callback gets the written messages grouped by conversation;
        // aStoredServerIdIsNotInsertedAgain reads a stored key from that map.
        storage.getStore().insertMessages(Arrays.asList(msgs), new MessageWriter.BatchCallback() {
            @Override
            public void onResult(Map<ConversationKey, List<ChatMessage>> messages) {
                out[0] = messages;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        @SuppressWarnings("unchecked")
        Map<ConversationKey, List<ChatMessage>> result = (Map<ConversationKey, List<ChatMessage>>) out[0];
        return result;
    }

    private int count() throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final int[] out = new int[1];
        storage.loadMessageCount(conv, new BaseMessageCell() {
            @Override
            public void onCountLoaded(int count) {
                out[0] = count;
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return out[0];
    }

    private List<Long> loadNewest(int n) throws InterruptedException {
        final CountDownLatch done = new CountDownLatch(1);
        final List<Long> ids = new ArrayList<Long>();
        // The offset 1 - n moves the anchor back from the newest message so a window of n ends at
        // the newest: with n = 3 the offset is -2, and the window holds the newest three.
        MessageKey key = storage.getLoader().findKey(1, 0L, 0, 1 - n);
        storage.loadMessages(conv, storage.getLoader().loadRecord(key, n), new MessageLoader.LoadCallback() {
            @Override
            public void onMessage(ChatMessage msg) {
                ids.add(msg.msgId);
            }

            @Override
            public void onLoaded(int total, ChatMessage first, ChatMessage last, MessageLoader.LoadState state) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return ids;
    }

    @Test
    public void messagesGoToTheirPartitionAndLoadNewestFirstWindow() throws Exception {
        // Inserted out of order, with 100005 far above the rest: ids 1 to 4 and 100005 need
        // partitions 0 and 1, so both tables exist afterwards.
        insert(message(1, 1000), message(2, 2000), message(3, 3000), message(100005, 5000), message(4, 4000));

        assertEquals(5, count());
        assertTrue(DbSchemaUpdater.hasTable(ActiveAndroid.getDatabase(), TableNames.tableName(conv, TableNames.partitionMaxId(0))));
        assertTrue(DbSchemaUpdater.hasTable(ActiveAndroid.getDatabase(), TableNames.tableName(conv, TableNames.partitionMaxId(1))));
        // Ids come back in callback order: the three newest, oldest of them first.
        assertEquals(Arrays.asList(3L, 4L, 100005L), loadNewest(3));
    }

    @Test
    public void aStoredServerIdIsNotInsertedAgain() throws Exception {
        insert(message(1, 1000), message(2, 2000));
        // Id 2 again, with a new timestamp, is not stored a second time, yet the callback still
        // returns a message for it, and that message carries a key.
        MessageKey storedKey = insert(message(2, 9000)).get(conv).get(0).getKey();

        assertEquals(2, count());
        assertEquals(Arrays.asList(1L, 2L), loadNewest(10));
        assertTrue(storedKey != null);

        // a sent message (no server id yet) given its server id, written twice (sending, then sent): kept once
        ChatMessage sent = insert(message(0, 3000)).get(conv).get(0);
        sent.msgId = 3;
        storage.getStore().replaceMessage(sent);
        storage.getStore().replaceMessage(sent);
        assertEquals(3, count());
        assertEquals(Arrays.asList(1L, 2L, 3L), loadNewest(10));

        // a unique index replaces the message of that index only, not one whose index contains it
        insert(message(4, 4000, new JSONObject().put("chat_ext_unique_index", "12")));
        // Index "2" is contained in "12", yet message 5 is still added, taking the count from 4 to
        // 5.
        insert(message(5, 5000, new JSONObject().put("chat_ext_unique_index", "2")));
        assertEquals(5, count());
        // Message 6 has the same index as message 5 and takes its place: the count stays 5, and
        // the list shows 6 where 5 was.
        insert(message(6, 6000, new JSONObject().put("chat_ext_unique_index", "2")));
        assertEquals(5, count());
        assertEquals(Arrays.asList(1L, 2L, 3L, 4L, 6L), loadNewest(10));
    }

    private List<Long> loadAround(long msgId, int offset, int n) throws InterruptedException {
        // findKeyAround anchors at the message with that server id and moves offset messages from
        // it; loadRecord then reads n messages from there.
        MessageKey around = storage.getLoader().findKeyAround(conv, msgId, 1, offset);
        final List<Long> ids = new ArrayList<Long>();
        final CountDownLatch done = new CountDownLatch(1);
        storage.loadMessages(conv, storage.getLoader().loadRecord(around, n), new MessageLoader.LoadCallback() {
            @Override
            public void onMessage(ChatMessage msg) {
                ids.add(msg.msgId);
            }

            @Override
            public void onLoaded(int total, ChatMessage first, ChatMessage last, MessageLoader.LoadState state) {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return ids;
    }

    @Test
    public void aMessageIsFoundByItsServerId() throws Exception {
        // With ids 1 to 4: anchored at 3 with offset -1 and two messages gives [2, 3]; anchored at
        // 2 with offset -1 and three messages gives [1, 2, 3], so the window runs on past its
        // anchor.
        insert(message(1, 1000), message(2, 2000), message(3, 3000), message(4, 4000));
        // As the game's message-list query asks: 2 messages ending at server id 3.
        assertEquals(Arrays.asList(2L, 3L), loadAround(3, 1 - 2, 2));
        // 3 messages from the one before server id 2: the window goes on past it
        assertEquals(Arrays.asList(1L, 2L, 3L), loadAround(2, -1, 3));
    }
}
