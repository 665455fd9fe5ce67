/*
 * Plays one voice clip at a time through a lazily created shared instance and reports progress to
 * registered VoicePlayListener callbacks. play stops any tracked clip, requests transient audio
 * focus and, if it is granted, builds and starts a MediaPlayer. Completion, stop and errors each
 * abandon focus, unmute the music stream and clear currentMessage and currentPath. The listener
 * list, the current player and streamType are shared by every caller of getInstance, so
 * setAlternateStream affects the next play. getDurationOf measures a file with its own temporary
 * player.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.providers.SDKFileProvider;

public class VoicePlayHelper implements AudioManager.OnAudioFocusChangeListener, MediaPlayer.OnCompletionListener {

    private static VoicePlayHelper instance;

    /**
     * Creates the instance on first call; the constructor calls getSystemService on
     * LilithChatInternal.getContext(), so that context must already be available.
     */
    public static VoicePlayHelper getInstance() {
        if (instance == null) {
            instance = new VoicePlayHelper();
        }
        return instance;
    }

    private VoicePlayHelper() {
        audioManager = (AudioManager)LilithChatInternal.getContext().getSystemService(Context.AUDIO_SERVICE);
    }

    private MediaPlayer player;
    private AudioManager audioManager;

    private String currentPath;

    /**
     * Listeners are held as soft references and are never removed; entries whose referent has been
     * cleared are skipped at every notification. A listener must therefore stay strongly reachable
     * elsewhere to keep receiving callbacks.
     */
    private ArrayList<SoftReference<VoicePlayListener>> listeners = new ArrayList<>();

    private ChatMessage currentMessage = null;

    /**
     * Used both for the focus request and for playback; STREAM_MUSIC by default, switched by
     * setAlternateStream and set back only by stop().
     */
    private int streamType = AudioManager.STREAM_MUSIC;

    public VoicePlayHelper addListener(VoicePlayListener listener) {
        listeners.add(new SoftReference<VoicePlayListener>(listener));
        return this;
    }

    /**
     * STREAM_MUSIC is muted only when the clip plays on another stream, since muting it while
     * playing on STREAM_MUSIC would silence the clip itself. unmuteStream applies the same test,
     * so both must see the same streamType.
     */
    private void muteStream() {
        if (streamType != AudioManager.STREAM_MUSIC) {
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
        }
    }

    private void unmuteStream() {
        if (streamType != AudioManager.STREAM_MUSIC)
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * True only when path is the clip last passed to play and its player is still running; a
     * finished or stopped clip has a null currentPath and gives false.
     */
    public boolean isPlayingPath(String path) {
        if (currentPath == null)
            return false;
        if (currentPath.equals(path)) {
            return player != null && player.isPlaying();
        }
        return false;
    }

    public boolean isPlaying() {
        return player != null && player.isPlaying();
    }

    public VoicePlayHelper setAlternateStream() {
        streamType = AudioManager.STREAM_NOTIFICATION;
        return this;
    }

    /**
     * A tracked clip is stopped first without resetting the stream, so an alternate stream chosen
     * before this call survives, and its listeners get onFocusStop. The result of the focus
     * request then decides, within this call, between starting playback and reporting an error.
     */
    public void play(ChatMessage message, String path) {
        if (currentPath != null) {
            stopPlayback(false);
        }
        currentMessage = message;
        currentPath = path;
        handleFocusChange(audioManager.requestAudioFocus(this, streamType, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT_MAY_DUCK));
    }

    private void handleFocusChange(int focus) {
        if (focus == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            onFocusGained();
        } else {
            onFocusLost();
        }
    }

    /**
     * Sends onError to every live listener and abandons focus; currentMessage and currentPath keep
     * the values that play set.
     */
    private void onFocusLost() {
        for (SoftReference<VoicePlayListener> listener:listeners) {
            if (listener == null || listener.get() == null)
                continue;
            listener.get().onError("fail to focus audio");
        }
        audioManager.abandonAudioFocus(this);
    }

    /**
     * Mutes before starting. If the player cannot be created or started, onPlaybackError undoes
     * the mute. On success onStart receives the clip length in milliseconds.
     */
    private void onFocusGained() {
        muteStream();
        player = startPlayer(currentPath);
        if (player == null) {
            onPlaybackError();
            return;
        }
        int duration = player.getDuration();
        for (SoftReference<VoicePlayListener> listener:listeners) {
            if (listener == null || listener.get() == null)
                continue;
            listener.get().onStart(duration);
        }
    }

    /**
     * The tracked clip is cleared before listeners run, so isPlayingPath returns false inside
     * their onError callbacks.
     */
    private void onPlaybackError() {
        currentMessage = null;
        currentPath = null;

        audioManager.abandonAudioFocus(this);
        unmuteStream();

        for (SoftReference<VoicePlayListener> listener:listeners) {
            if (listener == null || listener.get() == null)
                continue;
            listener.get().onError("Media player run execption");
        }
    }

    private MediaPlayer createPlayer(String path) throws IOException {
        return preparePlayer(path, streamType);
    }

    /**
     * prepare() is synchronous: it blocks the calling thread until the file is parsed and throws
     * on unreadable data.
     */
    private MediaPlayer preparePlayer(String path, int stream) throws IOException {
        MediaPlayer player = new MediaPlayer();
        player.setAudioStreamType(stream);

        // From API 24 the file is passed as a content Uri from SDKFileProvider; older versions use
        // the raw file path.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.N)
        {
            Context appContext = LilithChatInternal.getContext();
            Uri dataUri = SDKFileProvider.getUriForFile(appContext, path);
            player.setDataSource(appContext, dataUri);
        }
        else {
            player.setDataSource(path);
        }

        player.prepare();
        return player;
    }

    /**
     * Returns the length in milliseconds, or -1 if any step throws. The temporary player always
     * uses STREAM_MUSIC and does not touch focus or the shared player.
     */
    public int getDurationOf(String path) {
        MediaPlayer tempPlayer = null;
        try {
            tempPlayer = preparePlayer(path, AudioManager.STREAM_MUSIC);
            return tempPlayer.getDuration();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Runs after the duration has been read, so the player is released on success and on
            // failure.
            if (tempPlayer != null)
                tempPlayer.release();
        }
        return -1;
    }

    /**
     * This helper is registered for completion before start(). Any exception yields null, which
     * onFocusGained turns into an error report.
     */
    private MediaPlayer startPlayer(String path) {
        MediaPlayer player;
        try {
            player = createPlayer(path);
            player.setOnCompletionListener(this);
            player.start();
        } catch (Exception e) {
            e.printStackTrace();
            player = null;
        }
        return player;
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        mediaPlayer.reset();
        mediaPlayer.release();
        // The field is cleared only when it holds the player that just finished.
        if (player != null && player.equals(mediaPlayer))
            player = null;
        audioManager.abandonAudioFocus(this);
        unmuteStream();

        // Copied before notifying and cleared only after every listener has run, so each
        // onComplete call receives the finished clip.
        ChatMessage finishedMessage = currentMessage;
        String finishedPath = currentPath;
        for (SoftReference<VoicePlayListener> listener:listeners) {
            if (listener == null || listener.get() == null)
                continue;
            listener.get().onComplete(finishedMessage, finishedPath);
        }

        currentMessage = null;
        currentPath = null;
    }

    public void stop() {
        stopPlayback(true);
    }

    /**
     * With no player, it still abandons focus, unmutes and sends onFocusStop with whatever message
     * and path are tracked, which may be null.
     */
    private void stopPlayback(boolean resetStream) {
        if (player != null) {
            player.stop();
            player.reset();
            player.release();
            player = null;
        }
        // Unmuting happens before streamType is reset below. In the reverse order unmuteStream
        // would see STREAM_MUSIC and leave music muted after an alternate-stream clip.
        audioManager.abandonAudioFocus(this);
        unmuteStream();

        if (resetStream && streamType != AudioManager.STREAM_MUSIC)
            streamType = AudioManager.STREAM_MUSIC;

        for (SoftReference<VoicePlayListener> listener:listeners) {
            if (listener == null || listener.get() == null)
                continue;
            listener.get().onFocusStop(currentMessage, currentPath);
        }
        currentMessage = null;
        currentPath = null;
    }

    /**
     * Focus changes after the initial request are not acted on; playback continues regardless.
     */
    @Override
    public void onAudioFocusChange(int focusChange) {
    }

    public interface VoicePlayListener {
        void onStart(int duration);
        void onComplete(ChatMessage target, String path);
        void onFocusStop(ChatMessage target, String path);
        void onError(String message);
    }
}
