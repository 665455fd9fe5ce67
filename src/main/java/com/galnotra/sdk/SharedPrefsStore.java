/*
 * Stores Serializable objects in a private SharedPreferences file. put serializes a value with
 * Java object streams, hex-encodes the bytes and commits them as a string; get decodes the hex and
 * deserializes. The preferences field is static and set only by the private constructor, so
 * getInstance must run once before the static put is called.
 */
package com.galnotra.sdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StreamCorruptedException;

public class SharedPrefsStore {

    public static final String SP_NAME = "sp_name";
    private static SharedPrefsStore instance;
    /**
     * Shared by the static put and the instance methods, and null until the first getInstance
     * call.
     */
    private static SharedPreferences preferences;

    private SharedPrefsStore() {
        preferences = SdkRuntime.getInstance().getContext()
                .getSharedPreferences(SP_NAME,
                        Context.MODE_PRIVATE);
    }

    /**
     * 获取实例
     */
    public static SharedPrefsStore getInstance() {
        // The outer check lets later calls skip the lock. The inner check stops two threads that
        // both saw null from creating two instances.
        if (instance == null) {
            synchronized (SharedPrefsStore.class) {
                if (instance == null) {
                    instance = new SharedPrefsStore();
                }
            }
        }
        return instance;
    }

    /**
     * 存入
     */
    public static void put(String key, Object value) {
        try {
            SharedPreferences.Editor editor = preferences.edit();
            // bytes转换
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            // A value that is not Serializable throws NotSerializableException, which is an
            // IOException, so it is caught and nothing is committed.
            oos.writeObject(value);
            byte[] data = bos.toByteArray();
            // string存储
            editor.putString(key, bytesToHex(data));
            // commit writes synchronously, and its boolean result is not checked.
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * 取出
     */
    public Object get(String key) {
        try {
            if (preferences.contains(key)) {
                String serializeStr = preferences.getString(key, "");
                if (TextUtils.isEmpty(serializeStr)) {
                    return null;
                }
                byte[] data = hexToBytes(serializeStr);
                ByteArrayInputStream bis = new ByteArrayInputStream(data);
                ObjectInputStream ois = new ObjectInputStream(bis);
                Object result = ois.readObject();
                return result;
            }
        } catch (StreamCorruptedException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        }

        // This is also the result for a missing key and for each caught stream or class error.
        return null;
    }

    /**
     * bytes to upper-case HexString
     */
    private static String bytesToHex(byte[] b) {
        if (b == null) {
            return null;
        }

        if (b.length == 0) {
            return "";
        }

        StringBuffer buf = new StringBuffer(b.length);

        for (int i = 0; i < b.length; i++) {
            // Masking with 0xFF maps negative bytes into 0-255. Example: byte -1 gives "ff",
            // upper-cased to "FF"; byte 10 gives "a", which is padded to "0A".
            String hexNum = Integer.toHexString(b[i] & 0xFF);
            if (hexNum.length() < 2) {
                buf.append(0);
            }
            buf.append(hexNum.toUpperCase());
        }
        return buf.toString();
    }

    /**
     * HexString to bytes, null if the string is not valid hex
     */
    private static byte[] hexToBytes(String str) {
        // Lower-case hex and surrounding whitespace are accepted. An odd length returns null
        // before any decoding.
        str = str.toUpperCase().trim();
        if ((str.length() % 2) != 0) {
            return null;
        }
        byte[] ret = new byte[str.length() / 2];
        // Each pass consumes two characters because i is advanced again inside the body; with i
        // then odd, i / 2 is the output index. Example: "0A" gives 0*16 + 10 = 10, and "FF" gives
        // 15*16 + 15 = 255, stored as byte -1.
        for (int i = 0; i < str.length(); i++) {
            int c = str.charAt(i);
            int aChar;
            if (c >= '0' && c <= '9') {
                // "0"-"9"
                aChar = (c - '0') * 16;
            } else if (c >= 'A' && c <= 'F') {
                // "A"-"F"
                aChar = (c - ('A' - 10)) * 16;
            } else {
                return null;
            }
            c = str.charAt(++i);
            if (c >= '0' && c <= '9') {
                aChar += (c - '0');
            } else if (c >= 'A' && c <= 'F') {
                aChar += (c - ('A' - 10));
            } else {
                return null;
            }
            ret[i / 2] = (byte) aChar;
        }
        return ret;
    }


    /**
     * Removes the entry stored under SP_NAME
     */
    public void clear() {
        // Other keys written by put are left in place.
        SharedPreferences.Editor editor = preferences.edit();
        editor.remove(SP_NAME);
        editor.commit();
    }
}
