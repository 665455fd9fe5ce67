/*
 * Coordinates voice message playback in the chat list. It is a singleton registered as a listener
 * on VoicePlayHelper, and it tracks the PlayButton that shows the playing state through a soft
 * reference. play() prepares the message's VoiceTag and refuses while uploading or while a
 * download is still running. Otherwise it starts a download when the file is absent, or toggles
 * playback. When a voice finishes, onComplete resets the button and posts a search through the
 * bound adapter for the next later received voice with status 1024, which is then played from
 * cache or downloaded first. bindList must be called before this auto-advance works, and
 * unbindList turns it off.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.os.AsyncTask;
import android.util.SparseArray;
import android.widget.ListView;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.List;

import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.im.MessageAdapter;
import sh.lilith.lilithchat.im.message.MessageItem;
import sh.lilith.lilithchat.im.storage.MessageKey;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.ui.PlayButton;
import sh.lilith.lilithchat.pojo.ChatMessage;

/**
 *
 * 负责:
 *
 *          监听语音播放回调
 *           播放完成后,尝试接着播放其他未播放的语音
 *
 *
 */
public class VoicePlayControl implements VoicePlayHelper.VoicePlayListener {

    public interface PlayControlListener {
        void onStartPlay(int progress);
    }

    /**
     * Created on the first getInstance call; the constructor registers it with VoicePlayHelper
     * exactly once.
     */
    private static VoicePlayControl instance;

    public static VoicePlayControl getInstance() {
        if (instance == null) {
            instance = new VoicePlayControl();
        }
        return instance;
    }

    /**
     * May be cleared by the garbage collector, so each reader checks get() for null.
     */
    private SoftReference<PlayButton> playingButton;
    private MessageAdapter chatAdapter;
    private ListView listView;
    /**
     * Listeners keyed by list position; playMessageAt uses this key to notify the row that starts
     * playing.
     */
    private SparseArray<SoftReference<PlayControlListener>> listeners = new SparseArray<>();

    private VoicePlayControl() {
        VoicePlayHelper.getInstance().addListener(this);
    }

    /**
     * set play button for this play action
     */
    public void setPlayingButton(PlayButton button) {
        if (playingButton != null) {
            playingButton.clear();
        }
        playingButton = new SoftReference<>(button);
    }

    public void bindList(ListView listview, MessageAdapter adapter) {
        listView = listview;
        chatAdapter = adapter;
    }

    public void unbindList() {
        chatAdapter = null;
        listView = null;
    }

    public void registerListener(int position, PlayControlListener listener) {
        // A new listener for a position replaces the old one, whose reference is cleared first.
        SoftReference<PlayControlListener> resf= listeners.get(position);
        if (resf != null) {
            if (resf.get() != null) {
                resf.clear();
            }
        }
        listeners.put(position, new SoftReference<>(listener));
    }

    /**
     * stop playing voice on background
     */
    public void stop() {
        // Stops the player first, then resets the button; stopPlayback changes the button only
        // when it still shows playing.
        VoicePlayHelper.getInstance().stop();
        stopPlayback();
    }

    /**
     * start play or download voice file
     */
    public void play(PlayButton button, boolean withFloatWindow, int position, final VoiceDownloader.ProgressListener listener) {

        final VoiceTag voiceTag = VoiceMessageHelper.prepareVoiceTag(button, position);
        voiceTag.inFloatWindow = withFloatWindow;
        button.getContext();

        if (voiceTag.uploading) {
            ToastHelper.showToast("语音正在上传中...");
            return;
        }


        final String destPath = voiceTag.filePath;
        final String downloadUrl = voiceTag.fileUrl;

        // A download that is neither cancelled nor finished blocks another tap; a finished or
        // cancelled one lets the flow continue.
        if (voiceTag.downloader != null) {
            if (!voiceTag.downloader.isCancelled() && voiceTag.downloader.getStatus() != AsyncTask.Status.FINISHED) {
                ToastHelper.showToast("正在下载中...");
                return;
            }
        }

        // When the file is missing, the tap only starts the download, and playback is not started
        // here once it finishes.
        if (tryStartDownload(voiceTag, downloadUrl, destPath, listener)) {
            // 已开始下载
            return;
        }

        playVoice(button, voiceTag);
    }

    /**
     * prepare for voice without start playing
     */
    public boolean prepareVoice(PlayButton button, int position, VoiceDownloader.ProgressListener listener) {
        VoiceTag voiceTag = VoiceMessageHelper.prepareVoiceTag(button, position);
        return tryStartDownload(voiceTag, voiceTag.fileUrl, voiceTag.filePath, listener);
    }

    /**
     * try download voice when file is not exist.
     * @return true when download start, otherwise false
     */
    public boolean tryStartDownload(VoiceTag voiceTag, String downloadUrl, String destPath, final VoiceDownloader.ProgressListener listener) {
        // No download is started when there is no destination, when the status is 768 and
        // message.content names an existing file, or when destPath already exists. Since && binds
        // tighter than ||, the status test pairs only with the content-file test.
        if (destPath == null
                || voiceTag.message.getStatus() == 768
                    && new File(voiceTag.message.content).exists()
                || new File(destPath).exists()) {
            return false;
        }

        if (voiceTag.downloader != null) {
            if (!voiceTag.downloader.isCancelled()) {
                // This is AsyncTask's cancel(true), which marks the task cancelled and may
                // interrupt its thread, unlike the flag-only cancel() used in cancelDownloadFor.
                voiceTag.downloader.cancel(true);
            }
        }
        voiceTag.downloader = VoiceDownloader.startDownload(downloadUrl, destPath, listener);
        return true;
    }

    /**
     * start play voice file, toggle switch button status
     */
    public void playVoice(PlayButton button, VoiceTag tag) {
        switchButton(button, true);
        String filename;
        // Status 768 plays message.content directly. Other statuses play the cached filePath, the
        // same test used in tryStartDownload.
        if (tag.message.getStatus() == 768) {
            filename = tag.message.content;
        } else {
            filename = tag.filePath;
        }

        // Tapping the voice that is already playing stops it instead of restarting it.
        if (VoicePlayHelper.getInstance().isPlayingPath(filename)) {
            // 当前正在播放的是点击的文件, 停止播放
            VoicePlayHelper.getInstance().stop();
            button.showStopped();
        } else {
            playFile(tag.message, filename, tag.inFloatWindow);
            button.showPlaying();
        }
    }

    private void playFile(ChatMessage msg, String filepath, boolean withFloatWindow) {
        VoicePlayHelper helper = VoicePlayHelper.getInstance();

        if (withFloatWindow) {
            // Playback in the floating window switches the helper to its alternate stream before
            // playing.
            helper.setAlternateStream();
        }

        helper.play(msg, filepath);
    }



    /**
     * mark play button as who will respond to the play complete event
     * @param cancelOldDownloadTask cancel the old download task when set to true
     */
    public void switchButton(PlayButton button, boolean cancelOldDownloadTask) {

        PlayButton oldButton = null;

        if (playingButton != null) {
            oldButton = playingButton.get();
        }

        // When a different button takes over, the old one is shown as stopped and, if asked, its
        // download is muted. The same button keeps its existing reference.
        if (oldButton != null && !button.equals(oldButton)) {
            cancelDownloadFor(oldButton, cancelOldDownloadTask);
            playingButton = null;
        }

        if (playingButton == null) {
            playingButton = new SoftReference<>(button);
        }
    }

    private void cancelDownloadFor(PlayButton oldButton, boolean cancelOldDownloadTask) {
        // 当前按钮正在播放，停止
        if (oldButton.isPlaying()) {
            oldButton.showStopped();
        }
        VoiceTag tag = (VoiceTag) oldButton.getTag();
        if (tag == null) return;

        // Without cancelOldDownloadTask, only the old button's visual state is reset.
        if (!cancelOldDownloadTask) return;

        // 停止下载任务
        VoiceDownloader.DownloadTask task = tag.downloader;
        if (task != null) {
            if (!task.isCancelled() && task.getStatus() != AsyncTask.Status.FINISHED) {
                // DownloadTask.cancel() only mutes callbacks; the transfer continues and still
                // writes to the cache path.
                task.cancel();
            }
        }
    }

    public void stopPlayback() {
        // 当前 Playing 的按钮, 需要取消状态
        PlayButton button = null;

        if (playingButton != null) {
            button = playingButton.get();
        }

        // The reference is dropped only when the button was showing playing; otherwise it is kept.
        if (button != null && button.isPlaying()) {
            button.showStopped();
            playingButton = null;
        }
    }

    @Override
    public void onStart(int time) {
    }

    @Override
    public void onError(String message) {
        stopPlayback();
    }

    @Override
    public void onFocusStop(ChatMessage msg, String audioPath) {
        stopPlayback();
    }

    /**
     * After a message finishes, the search for the next unplayed voice runs through
     * ThreadManager.post.
     */
    @Override
    public void onComplete(final ChatMessage msg, String audioPath) {
        if (msg != null) {
            Logger.log("voice play complete, index: " + msg.getKey().getIndex() +  " -- file:" + audioPath);
        }
        stopPlayback();
        if (msg == null) return;
        postPlayNext(msg);
    }

    private void postPlayNext(final ChatMessage msg) {
        // Runs playNext later through ThreadManager rather than inside the player callback.
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                playNext(msg);
            }
        });
    }

    public void playNext(final ChatMessage msg) {
        // Without a bound list nothing auto-plays, so unbindList stops the chain.
        if (listView == null || chatAdapter == null) {
            return;
        }

        List<MessageItem> items = chatAdapter.getItems();
        if (items == null || items.size() == 0) {
            return;
        }

        // Scans in adapter order and takes the first message that compares after msg, is a
        // received voice and has status 1024.
        for (int i = 0, SIZE=items.size();i < SIZE; i++)  {
            MessageItem item = items.get(i);
            final ChatMessage message = item.getMessage();
            if (message == null)continue;

            // index > msg index
            int compareResult = message.compareTo(msg);
            if (compareResult == 0) continue;
            if (compareResult ==  - 1) continue;

            if (item.getType() != MessageItem.MessageType.RECEIVED_VOICE_MESSAGE ) continue;
            if (message.getStatus() != 1024) continue;
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    // Auto-advanced voices always play without the floating window.
                    VoicePlayControl.this.playOrDownload(message, false);
                }
            });
            // 找到下一条未播放的语音，则尝试播放
            return;
        }

    }

    private void playOrDownload(final ChatMessage message, boolean withFloatWindow) {
        if (listView == null || chatAdapter == null) {
            return;
        }

        Context context = listView.getContext();
        final String url = message.content;
        // message.content is used as the URL, so the path matches the one
        // VoiceDownloader.getCachePath gives for that URL elsewhere.
        final String localPath = VoiceDownloader.getCachePath(context, url);
        Logger.log("find next voice on index: " + message.getKey().getIndex() +  " -- file:" + localPath);
        boolean exist = new File(localPath).exists();
        if (!exist) {
            Logger.log("voice file not exit, try download...");
            // On success VoiceDownloadListener plays the file; on failure it skips ahead to the
            // voice after this one.
            VoiceDownloader.startDownload(url, localPath, new VoiceDownloadListener(message, localPath, withFloatWindow));
            return;
        }
        playCached(message, localPath, withFloatWindow);
    }

    private void playCached(ChatMessage message, String localPath, boolean withFloatWindow) {
        playFile(message, localPath, withFloatWindow);
        VoiceMessageHelper.markAsRead(message);
        playMessageAt(message.getKey());
    }

    private void playMessageAt(MessageKey key) {
        if (listView == null || chatAdapter == null) {
            return;
        }
        // Only visible rows are searched, so an auto-played message scrolled out of view gets no
        // onStartPlay call.
        int start = listView.getFirstVisiblePosition();
        int endIndex = listView.getLastVisiblePosition();
        MessageItem item;
        ChatMessage message;
        for (int index = start; index <= endIndex ;index++) {
            item = (MessageItem) chatAdapter.getItem(index);
            if (item == null) continue;
            message = item.getMessage();
            if (message == null) continue;
            if (message.getKey().compareTo(key) == 0) {
                // Looks up the listener by the adapter index found here, which must match the
                // position given to registerListener.
                notifyStart(index, 0);
                break;
            }
        }
    }

    private void notifyStart(int index, int progress) {
        SoftReference<PlayControlListener> resf = listeners.get(index);
        if (resf == null) {
            return;
        }
        if (resf.get() != null) {
            resf.get().onStartPlay(progress);
        }
    }

    /**
     * Listener for auto-advance downloads: success plays from the cache path, and failure
     * continues the chain from the same message.
     */
    public class VoiceDownloadListener implements VoiceDownloader.ProgressListener {

        final ChatMessage mChatMsg;
        final String mDestPath;
        final boolean mInFloatWindow;

        VoiceDownloadListener(ChatMessage msg, String localPath, boolean withFloatWindow) {
            mChatMsg = msg;
            mDestPath = localPath;
            mInFloatWindow = withFloatWindow;
        }

        @Override
        public void onProgressUpdate(int progress) {
            // do nothing
        }

        @Override
        public void onComplete() {
            playCached(mChatMsg, mDestPath, mInFloatWindow);
        }

        @Override
        public void onError() {
            // Searching from the failed message moves past it, since only later messages are
            // considered.
            postPlayNext(mChatMsg);
        }
    }
}
