/*
 * Streams a raw app resource into a file in 8 KiB chunks. It reports success as a boolean and logs
 * failures rather than throwing them.
 */
package com.galnotra.sdk;

import android.content.Context;

import com.galnotra.sdk.common.util.LogUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * File helpers of the SDK.
 */
public class SdkFileUtils {
    private static final String TAG = "SdkFileUtils";

    /**
     * Copies the raw resource rawId into target, replacing it. Returns false when the resource
     * cannot be read or the file cannot be written.
     */
    public static boolean copyRawResource(Context context, int rawId, File target) {
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getResources().openRawResource(rawId);
            // FileOutputStream truncates an existing file, so a shorter resource leaves no
            // trailing bytes from the old content.
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int n;
            // read returns -1 at end of stream. Only the n bytes actually read are written, so a
            // final partial chunk of, say, 100 bytes writes just those 100.
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return true;
        } catch (Exception e) {
            LogUtils.w(TAG, "warning:", e);
            return false;
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                LogUtils.w(TAG, "warning:", e);
            }
        }
    }
}
