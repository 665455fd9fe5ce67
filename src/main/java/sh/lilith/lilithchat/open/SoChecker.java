/*
 * Unpacks native libraries for x86 and x86_64 devices from the app's assets and reports the
 * outcome through SoCheckerListener on the main thread. checkSo lists the assets under soDir/x86
 * and copies each .zip into extractDir on a ThreadManager worker. It then unzips file.zip there on
 * a dedicated HandlerThread. A so.lock file in extractDir marks a finished extraction, so later
 * calls report success without copying again. Other ABIs, a collected Context or an asset listing
 * failure report false.
 */
package sh.lilith.lilithchat.open;

import android.content.Context;
import android.content.res.AssetManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;

import sh.lilith.lilithchat.lib.downloader.UnzipTask;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.DeviceUtil;

class SoChecker {
    private final String soDir;
    private final String extractDir;
    private SoCheckerListener listener;

    /**
     * Held weakly so a pending check does not keep an activity alive; getContext returns null once
     * it is collected.
     */
    private WeakReference<Context> contextRef;

    SoChecker(Context context, String soDirName, String extractDirName, SoCheckerListener listener) {
        this.contextRef = new WeakReference<>(context);
        this.soDir = soDirName;
        this.extractDir = extractDirName;
        this.listener = listener;
    }

    private Context getContext() {
        if (contextRef == null) {
            return null;
        }

        return contextRef.get();
    }

    private void notifyResult(final boolean hasSucceed) {
        // Outcomes found on the worker or unzip thread are posted to the main looper like all
        // others, so the listener runs on the main thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onSoChecked(hasSucceed);
                }
            }
        });
    }

    /**
     * Returns false for a null stream or file, which is how a failed asset open in checkSo turns
     * into an aborted copy.
     */
    private boolean copyStream(InputStream inputStream, File file, boolean overwrite) {
        if (inputStream == null || file == null) {
            return false;
        }

        if (!file.exists()) {
            File dir = file.getParentFile();
            if (dir != null && !dir.exists()) {
                dir.mkdirs();
            }
            try {
                // A failure here is ignored; the FileOutputStream below creates the file itself,
                // or throws and the method returns false.
                file.createNewFile();
            } catch (IOException e) {
            }
        }

        OutputStream outputStream = null;
        try {
            // The append flag is the inverse of overwrite: true truncates the file, false appends
            // to its existing bytes.
            outputStream = new FileOutputStream(file, !overwrite);
            byte[] buf = new byte[8096];
            for (; ; ) {
                int len = inputStream.read(buf);
                if (len == -1) {
                    break;
                }
                // Writes only len bytes because the last read usually fills the buffer only
                // partly.
                outputStream.write(buf, 0, len);
            }
        } catch (IOException ex) {
            return false;
        } finally {
            try {
                if (outputStream != null) {
                    outputStream.close();
                }
            } catch (IOException ex) {
            }
        }

        return true;
    }

    public void checkSo() {
        String abi = DeviceUtil.getCpuAbi();
        if (abi != null) {
            Log.e("DDD", abi);
        }

        // ARM and other ABIs report false at once without touching assets.
        if (!("x86".equals(abi) || "x86_64".equals(abi))) {
            // we only need to check so for x86 and x86_64
            notifyResult(false);
            return;
        }

        final Context context = getContext();
        if (context == null) {
            notifyResult(false);
            return;
        }

        final File x86Path = new File(soDir, "x86");
        final File destDir = new File(extractDir);
        File lock = new File(destDir, "so.lock");
        // A lock from an earlier successful run short-circuits the whole check with success.
        if (lock.exists()) {
            notifyResult(true);
            return;
        }

        final AssetManager assetManager = context.getAssets();
        try {
            // Asset paths are relative to the APK's assets folder, so soDir names a folder there
            // and x86Path is that folder plus "/x86".
            final String[] files = assetManager.list(x86Path.getPath());
            if (files == null) {
                notifyResult(false);
                return;
            }

            // Copying and unzipping run off the caller's thread; the result is reported from the
            // worker.
            ThreadManager.execute(new Runnable() {
                @Override
                public void run() {
                    boolean bg_ret = true;
                    for (String fileName : files) {
                        if (!fileName.endsWith(".zip")) {
                            continue;
                        }

                        File sourceFile = new File(x86Path, fileName);
                        InputStream inputStream = null;
                        try {
                            // If open fails, inputStream stays null, copyStream returns false and
                            // the loop stops with bg_ret false.
                            inputStream = assetManager.open(sourceFile.getPath());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                        File destFile = new File(destDir, fileName);
                        if (!copyStream(inputStream, destFile, true)) {
                            bg_ret = false;
                            break;
                        }
                    }

                    if (bg_ret) {
                        // The unzip listener runs on this thread's looper, and onUnzipFinished
                        // quits the thread once the task reports.
                        final HandlerThread unzipThread = new HandlerThread("SoChecker");
                        unzipThread.start();
                        // Only destDir/file.zip is extracted, into extractDir with overwrite on;
                        // other copied .zip files are not unzipped here.
                        new UnzipTask.Builder().setSourcePath(destDir + "/file.zip").setDestDir(extractDir)
                                .setOverwrite(true).setListener(new UnzipTask.UnzipListener() {
                            @Override
                            public void onUnzipProgress(double unzipProgress, String sourcePath, String dir) {
                            }

                            @Override
                            public void onUnzipFinished(boolean successful, String sourcePath, String dir, int errorCode, String errorMsg) {
                                unzipThread.quit();
                                if (!successful) {
                                    notifyResult(false);
                                    return;
                                }
                                try {
                                    File lock = new File(destDir, "so.lock");
                                    // The lock is created only after a successful unzip, so a
                                    // failed extraction is retried next time.
                                    lock.createNewFile();
                                    notifyResult(true);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }).build().execute(new Handler(unzipThread.getLooper()));
                    } else {
                        notifyResult(false);
                    }
                }
            });
        } catch (IOException e) {
            e.printStackTrace();
            notifyResult(false);
        }
    }

    interface SoCheckerListener {
        void onSoChecked(boolean hasSucceed);
    }
}
