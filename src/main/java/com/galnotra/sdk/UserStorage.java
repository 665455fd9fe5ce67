/*
 * Writes a User to one fixed file in the app's files directory with Java serialization, and reads
 * it back as a plain Object that callers must cast. Both methods are synchronized on the class, so
 * a save and a load never interleave on the file. Both log and swallow I/O failures.
 */
package com.galnotra.sdk;

import android.content.Context;

import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.util.LogUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Keeps the logged-in user, serialized, in the app's files directory, so the session outlives the
 * SDK process.
 */
public class UserStorage {
    private static final String TAG = "UserStorage";
    private static final String FILE_NAME = "lilith_sdk_user";

    /**
     * A null context or user stores nothing.
     */
    public static synchronized void save(Context context, User user) {
        if (context == null || user == null) {
            return;
        }
        ObjectOutputStream oos = null;
        try {
            // FileOutputStream replaces the file's earlier content, so only the latest saved user
            // is kept.
            oos = new ObjectOutputStream(new FileOutputStream(new File(context.getFilesDir(), FILE_NAME)));
            oos.writeObject(user);
        } catch (IOException e) {
            LogUtils.w(TAG, "warning:", e);
        } finally {
            close(oos);
        }
    }

    /**
     * Returns null without a context, without a stored user, or when the file cannot be read.
     */
    public static synchronized Object load(Context context) {
        if (context == null) {
            return null;
        }
        File file = new File(context.getFilesDir(), FILE_NAME);
        // A missing file is the normal no-user case and returns null without logging.
        if (!file.exists()) {
            return null;
        }
        ObjectInputStream ois = null;
        try {
            ois = new ObjectInputStream(new FileInputStream(file));
            return ois.readObject();
        } catch (IOException | ClassNotFoundException e) {
            LogUtils.w(TAG, "warning:", e);
            return null;
        } finally {
            close(ois);
        }
    }

    /**
     * Closes quietly. A null stream, left when opening failed, is skipped, and a close error is
     * dropped.
     */
    private static void close(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
