/*
 * Downloads voice message audio into an app cache directory on an AsyncTask, naming each file from
 * the URL's hash. DownloadTask runs DownloadHelper.download in the background and turns byte
 * counts into percent through publishProgress. It then reports progress and the final result to a
 * ProgressListener through AsyncTask's progress and post-execute callbacks. Its cancel() only
 * clears a running flag, which mutes progress and completion reports but not the download itself,
 * and errors are still reported.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.os.AsyncTask;

import java.io.File;

import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.util.DownloadHelper;
import sh.lilith.lilithchat.lib.util.StorageUtils;

public class VoiceDownloader {

    public interface ProgressListener {

        void onProgressUpdate(int progress);

        void onComplete();

        void onError();
    }

    public static String getCachePath(Context context, String url) {
        String cachePath = StorageUtils.getStorageDir(context, "cache/aud").getAbsolutePath();
        // The name depends only on url.hashCode(), so the same URL always maps to the same cache
        // path: the cache directory, then "a_" followed by the hash.
        String filename = "a_" + url.hashCode();
        return cachePath + File.separator + filename;
    }

    /**
     * Copies the given file to the URL's cache path and returns that path, or null when the copy
     * fails.
     */
    public static String findCachedFile(Context context, File file, String url) {
        String cachePath = getCachePath(context, url);
        if (StorageUtils.copyFile(file.getAbsolutePath(), cachePath)) {
            return cachePath;
        }
        return null;
    }

    /**
     * 下载语音文件
     *
     * @param url 语音文件的url
     * @param cachePath 本地存放路径
     */
    public static DownloadTask startDownload(String url, String cachePath, ProgressListener listener) {
        DownloadTask task = new DownloadTask(listener);
        // download() reads the params by position: the URL first, then the destination path.
        task.execute(url, cachePath);
        return task;
    }

    public static class DownloadTask extends AsyncTask<String, Integer, Boolean> implements DownloadHelper.OnProgressUpdateListener {
        private ProgressListener listener;
        private boolean running = true;

        DownloadTask(ProgressListener listener) {
            super();
            this.listener = listener;
        }

        /**
         * Unlike AsyncTask.cancel(boolean), this leaves the task running and only mutes later
         * progress and completion callbacks.
         */
        public void cancel() {
            running = false;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return download(params);
        }

        @Override
        protected void onPostExecute(Boolean rt) {
            notifyResult(rt);
        }

        protected void notifyResult(Boolean rt) {
            if (listener == null) return;
            // A null result (fewer than two params) or false is reported as an error even after
            // cancel(); success is reported only while running.
            if (rt == null || !rt) {
                listener.onError();
            } else if (running) {
                listener.onComplete();
            }
        }

        @Override
        protected void onProgressUpdate(Integer... progress) {
            notifyProgress(progress);
        }

        protected void notifyProgress(Integer... progress) {
            if (listener == null) return;
            if (progress == null || progress.length <= 0) return;
            if (running) {
                listener.onProgressUpdate(progress[0]);
            }
        }

        protected Boolean download(String... params) {
            if (params == null || params.length < 2) {
                return null;
            }

            final String url = params[0];
            final String cacheFile = params[1];
            File file = new File(cacheFile);
            // Passes this task as the progress listener, so byte counts come back through
            // onProgressUpdate(long, long).
            boolean ok = DownloadHelper.download(url, file, 2, this);

            // A failed download deletes any partial file, so the exists() checks in
            // VoicePlayControl do not treat it as a cached voice.
            if (!ok && file.exists()) {
                file.delete();
            }
            return ok;
        }

        @Override
        public void onProgressUpdate(long progress, long total) {
            // In percent, e.g. 500 of 1000 gives 50; an unknown total (0) gives 0.
            publishProgress((int) (total > 0 ? progress * 100 / total : 0));
        }

        @Override
        public void onError(Exception error) {
            if (error != null) {
                Logger.d("download voice file fail: \n" + error.getMessage());
            }
        }

        @Override
        public void onComplete() {
        }
    }


}
