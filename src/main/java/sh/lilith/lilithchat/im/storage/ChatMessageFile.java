/*
 * Reads and writes encrypted message records at fixed offsets in one "<fileId>.dat" file opened
 * for reading and writing. A write encrypts the bytes and forces them to disk; a read takes the
 * position, length, checksum, key and flags from a RecordIndex, decrypts and checks the bytes,
 * then parses them into a ChatMessage.
 */
package sh.lilith.lilithchat.im.storage;

import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.IoUtils;
import sh.lilith.lilithchat.pojo.ChatMessage;

public class ChatMessageFile {

    private File file;
    private RandomAccessFile randomFile;

    private Crc8 crc;

    public ChatMessageFile(File dir, long fileId) throws FileNotFoundException {
        file = new File(dir, fileId + ".dat");
        randomFile = new RandomAccessFile(file, "rw");

        crc = Crc8.getInstance();
    }

    /**
     * Encryption happens in place, so the caller's array holds encrypted bytes afterwards; the
     * sync makes each call wait until the data reaches the device.
     */
    public void write(int pos, byte[] data, int offset, int length) throws IOException {
        LilithChatInternal.encrypt(data, offset, length);

        randomFile.seek(pos);
        randomFile.write(data, offset, length);
        randomFile.getFD().sync();
    }

    /**
     * buf must hold at least record.length bytes. Returns null when the checksum doesn't match.
     */
    public ChatMessage read(RecordIndex record, byte[] buf) throws IOException {
        randomFile.seek(record.offset);

        int s = 0;
        while (true) {
            // Reads repeat until record.length bytes are in or the end of the file is reached,
            // since one read can return fewer bytes.
            int ret = randomFile.read(buf, s, record.length - s);
            if (ret == -1) { break; }
            s += ret;

            if (s >= record.length) { break; }
        }

        LilithChatInternal.decrypt(buf, 0, s);

        // The checksum covers record.length bytes from the start of buf, compared with the one
        // stored in the index.
        byte crc8 = crc.compute(buf, record.length);
        if (crc8 != record.crc) {
            Logger.log(">>>>> data CRC8 do not match! " + (int)crc8 + ", " + (int)record.flags);
            return null;
        }

        ChatMessage message = new ChatMessage();
        message.setKey(record.key);
        message.setFlags(record.flags);

        // Layout: 8-byte msgId, 8-byte timestamp, then content and nickname each prefixed by a
        // 1-byte length, so each holds at most 255 bytes.
        message.msgId = IoUtils.readInt64(buf, 0);
        message.timestamp = IoUtils.readInt64(buf, 8);

        int pos = 16;
        int length = IoUtils.readUInt8(buf, pos);
        if (length > 0) {
            message.content = IoUtils.readString(buf, pos + 1, length);
            pos += 1 + length;
        } else {
            pos += 1;
        }

        length = IoUtils.readUInt8(buf, pos);
        if (length > 0) {
            message.nickname = IoUtils.readString(buf, pos + 1, length);
            pos += 1 + length;
        } else {
            pos += 1;
        }

        // Optional fields have 2-byte lengths. Their presence is decided by the record's flags,
        // set on the message above.
        if (message.hasExtContent()) {
            length = IoUtils.readUInt16(buf, pos);
            pos += 2;
            if (length > 0) {
                try {
                    // Invalid JSON leaves extContent unset, but the position still moves past it
                    // so the next field is read correctly.
                    message.extContent = new JSONObject(IoUtils.readString(buf, pos, length));
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                pos += length;
            }
        }

        if (message.hasExtJson()) {
            length = IoUtils.readUInt16(buf, pos);
            pos += 2;
            if (length > 0) {
                String content = IoUtils.readString(buf, pos, length);

                try {
                    message.extJson = new JSONObject(content);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }

        return message;
    }

    public void close() {
        IoUtils.closeQuietly((Closeable) randomFile);
    }

    /**
     * The file is closed before it is deleted.
     */
    public void delete() {
        close();
        file.delete();
    }
}
