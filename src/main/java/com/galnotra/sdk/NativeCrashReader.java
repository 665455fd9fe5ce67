/*
 * Reads a native crash file on its own thread and joins its lines with '|', so lines "a" and "b"
 * become "a|b". The result is logged under NativeCrash when it is not empty.
 */
package com.galnotra.sdk;

import android.text.TextUtils;

import com.galnotra.sdk.common.util.LogUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;

class NativeCrashReader extends Thread {

    final SdkRuntime owner;
    final File file;

    NativeCrashReader(SdkRuntime runtime, File crash) {
        owner = runtime;
        file = crash;
    }

    @Override
    public void run() {

        BufferedReader r = null;

        try {
            r = new BufferedReader(new FileReader(file));
            StringBuilder b = new StringBuilder();
            String tmp;
            while ((tmp = r.readLine()) != null) {
                if (b.length() > 0) {
                    b.append('|');
                }
                b.append(tmp);
            }
            tmp = b.toString();
            if (!TextUtils.isEmpty(tmp)) {
                LogUtils.re("NativeCrash", tmp);
            }
            // The file is deleted after every full read, empty or not; on an IO error the delete
            // is skipped and the file stays.
            file.delete();
        } catch (FileNotFoundException fex) {
            fex.printStackTrace();
        } catch (IOException iex) {
            iex.printStackTrace();
        } finally {
            // The reader is closed here whether or not reading succeeded.
            if (r != null) {
                try {
                    r.close();
                } catch (IOException iex1) {
                    iex1.printStackTrace();
                }
            }
        }
    }
}
