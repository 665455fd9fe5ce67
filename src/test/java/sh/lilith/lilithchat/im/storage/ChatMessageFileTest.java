/*
 * Builds the plain bytes of one message record by hand, writes them with ChatMessageFile and reads
 * them back through a RecordIndex that supplies the length, CRC-8 and flags. The flags come from a
 * ChatMessage whose extContent and extJson are set but empty, and with them read expects the two
 * ext strings after content and nickname. Raising the stored CRC by one makes read return null, so
 * the checksum is checked against the bytes.
 */
package sh.lilith.lilithchat.im.storage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.nio.charset.Charset;

import sh.lilith.lilithchat.open.LilithChat;
import sh.lilith.lilithchat.pojo.ChatMessage;

/** Encrypted record files: a record written is read back with its optional ext fields. */
@RunWith(RobolectricTestRunner.class)
public class ChatMessageFileTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Little-endian: the low byte goes first, eight bytes in all, so 77 is written as 4D followed
     * by seven zero bytes.
     */
    private static void putLong(ByteArrayOutputStream out, long v) {
        for (int i = 0; i < 8; i++) {
            out.write((int) (v >>> (8 * i)));
        }
    }

    /**
     * A length prefix of one or two bytes, low byte first, then the UTF-8 bytes; write keeps only
     * the low eight bits of its argument, so a one-byte prefix holds at most 255 bytes. For
     * "hello" the record gets 05, then the five bytes.
     */
    private static void putString(ByteArrayOutputStream out, String s, int lengthBytes) {
        byte[] b = s.getBytes(Charset.forName("UTF-8"));
        out.write(b.length);
        if (lengthBytes == 2) {
            out.write(b.length >> 8);
        }
        out.write(b, 0, b.length);
    }

    @Test
    public void recordWithExtFieldsRoundTrips() throws Exception {
        LilithChat.init();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        putLong(out, 77L);
        putLong(out, 123456L);
        putString(out, "hello", 1);
        putString(out, "alice", 1);
        // The two ext fields use two-byte lengths, while content and nickname use one.
        putString(out, "{\"duration\":3}", 2);
        putString(out, "{\"translation\":\"hi\"}", 2);
        byte[] plain = out.toByteArray();

        ChatMessage flagsOnly = new ChatMessage();
        flagsOnly.extContent = new org.json.JSONObject();
        flagsOnly.extJson = new org.json.JSONObject();
        RecordIndex record = new RecordIndex();
        record.length = plain.length;
        record.crc = Crc8.getInstance().compute(plain, plain.length);
        record.flags = flagsOnly.getFlags();

        ChatMessageFile file = new ChatMessageFile(tmp.getRoot(), 1L);
        // write gets a copy, so plain stays as it was whatever write does to its buffer.
        file.write(0, plain.clone(), 0, plain.length);
        // The record is 66 bytes (8 + 8 + 6 + 6 + 16 + 22), well within the 256-byte buffer read
        // is given.
        ChatMessage msg = file.read(record, new byte[256]);

        assertEquals(77L, msg.msgId);
        assertEquals(123456L, msg.timestamp);
        assertEquals("hello", msg.content);
        assertEquals("alice", msg.nickname);
        assertEquals(3, msg.extContent.getInt("duration"));
        assertEquals("hi", msg.extJson.getString("translation"));

        // A CRC one higher than the bytes' own is enough for read to reject the record.
        record.crc++;
        assertNull(file.read(record, new byte[256]));
        file.delete();
    }
}
