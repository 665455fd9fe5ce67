/*
 * Runs hold-to-talk voice recording and voice playback for the React Native chat UI and reports
 * each stage to JavaScript as "LLCRNAudioRecordManagerListener" events with an integer type.
 * attach must be called first, because it sets the context, recorder, audio and vibration services
 * and the permission requester that the rest of the code relies on. startRecord requests storage
 * and audio permissions. Once both are granted, the recorder starts on a background ActionQueue,
 * and the result is posted back through ThreadManager to start the timer. stopRecord then drops,
 * interrupts or finishes the take, and a finished take comes back through onEncodeComplete, which
 * reads its length and sends the file path and whole seconds to JavaScript.
 */
package sh.lilith.lilithchat.react.common;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.support.v7.app.AlertDialog;
import android.util.Pair;
import android.view.View;
import android.widget.Toast;

import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import java.io.File;
import java.lang.ref.WeakReference;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ActionQueue;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.StorageUtils;
import sh.lilith.lilithchat.lib.voice.VoiceRecorder2;
import sh.lilith.lilithchat.pages.chat.voice.VoiceDownloader;
import sh.lilith.lilithchat.pages.chat.voice.VoicePlayHelper;
import sh.lilith.lilithchat.pages.chat.voice.VoiceRecordHelper;
import sh.lilith.lilithchat.pojo.ChatMessage;
import sh.lilith.lilithchat.react.util.ReactMapFactory;

/**
 * Acts as its own permission host and recorder listener, so permission results and recorder
 * callbacks all arrive at this one instance.
 */
public class VoiceRecordManager extends BaseEventEmitter
        implements PermissionHost, VoiceRecorder2.RecordListener {

    private static final VoiceRecordManager instance = new VoiceRecordManager();

    public static VoiceRecordManager getInstance() {
        return instance;
    }

    /// 录音时长定为60s
    private static final int MAX_RECORD_DURATION = 60 * 1000;
    /**
     * Takes shorter than this many milliseconds are dropped in stopRecord and reported as type 6.
     */
    private static final int SHORT_RECORD_TIME_LIMIT = 1000;
    /**
     * Number of volume callbacks skipped between the ones that are forwarded.
     */
    private static final int VOLUME_CHANGE_COUNT = 10;

    /**
     * Path of the current take; prepareRecorder sets it and it is cleared once the encode result
     * is handled.
     */
    private String recordPath;
    private ActionQueue actionQueue;
    private VoiceRecorder2 recorder;
    private RecordTimer timer;
    /**
     * Set when the timer starts and reset to 0 by stopTimer; a value of 0 tells stopRecord that no
     * timed take is running.
     */
    private long startTime = 0;
    private long duration = 0;
    /**
     * While this is true, startRecord refuses to begin. finishRecord sets it, and onEncodeResult,
     * stopRecorder and interruptRecord clear it. It is volatile because runnables on the queue
     * thread also write it.
     */
    private volatile boolean recording = false;
    private int volumeCounter = 0;
    private AudioManager audioManager;
    private Vibrator vibrator;

    private PermissionHost.PermissionRequester permissionRequester;

    /**
     * Held weakly so the singleton does not keep the context alive; get may return null once that
     * context is gone.
     */
    private WeakReference<Context> contextRef;

    private VoiceRecordManager() {}

    /**
     * Each call replaces the recorder and the requester and registers callbacks for the new
     * requester.
     */
    public void attach(Context context) {
        this.contextRef = new WeakReference<>(context);
        this.recorder = new VoiceRecorder2(this);
        if (contextRef != null && contextRef.get() != null) {
            this.audioManager = (AudioManager) contextRef.get().getSystemService(Context.AUDIO_SERVICE);
            this.vibrator = (Vibrator) contextRef.get().getSystemService(Context.VIBRATOR_SERVICE);
        }

        permissionRequester = new PermissionHost.PermissionRequester(this);
        permissionRequester.registerCallbacks();
    }

    public void startRecord() {
        if (!StorageUtils.isExternalStorageAvailable()) {
            ToastHelper.showToast("插入SD卡后方可录音");
            return;
        }

        // A finished take is still being processed, so a new take has to wait for onEncodeResult.
        if (recording) {
            ToastHelper.showToast("正在发送语音，请稍等...");
            return;
        }

        // Events go out in this order: type 1, then type 5 once playback has stopped; type 2 comes
        // only when the recorder is being prepared.
        sendEvent(1, null);

        Logger.info("starting voice record ... ");
        /// 停止播放语音
        VoicePlayHelper.getInstance().stop();
        sendEvent(5, null);

        /// 录音时静音
        muteStream();
        // The music stream is muted and the device vibrates for 40 ms before permissions are
        // requested; the flow continues in onRequestPermissionsResult under request code 4001.
        vibrator.vibrate(40L);

        permissionRequester.requestPermissions(4001,
                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO });
    }

    /**
     * 停止录音
     * @param completed 录音是否已完整
     */
    public void stopRecord(boolean completed) {
        // A completed take with startTime 0 means the timer has not been started, or was already
        // stopped, so the take is interrupted rather than measured.
        if (completed) {
            if (startTime == 0) {
                Logger.info("interrupt voice record ... ");
                /// 触发中断录音事件
                interruptRecord();
                return;
            } else {
                Logger.info("end voice record ... ");
                // Example: released 800 ms after the timer started, duration is 800, which is
                // below 1000, so the recorder stops and type 6 is sent; released at 2500 ms, the
                // take is finished and processed.
                duration = System.currentTimeMillis() - startTime;
                if (duration < SHORT_RECORD_TIME_LIMIT) {   /// 小于1s时，取消发送
                    stopRecorder();
                    sendEvent(6, null);
                } else {
                    finishRecord();
                }
            }
        } else {    /// 取消
            stopRecorder();
        }
        // Reached on every path except the interrupt, which stops the timer from its own runnable;
        // this also resets startTime to 0.
        stopTimer();
    }

    /**
     * The message map supplies the voice url. A cached copy plays at once; otherwise the file is
     * downloaded to the cache path and played when the download completes. Progress and errors are
     * ignored, so a failed download plays nothing.
     */
    public void playVoice(ReadableMap message) {
        final ChatMessage msg = new ChatMessage();
        msg.fromMap(message);
        final String url = msg.url;
        final String localPath = VoiceDownloader.getCachePath(contextRef.get(), url);
        File file = new File(localPath);
        if (file.exists()) {
            VoicePlayHelper.getInstance().play(msg, localPath);
            return;
        }

        VoiceDownloader.startDownload(url, localPath, new VoiceDownloader.ProgressListener() {
            @Override
            public void onProgressUpdate(int percentage) {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onComplete() {
                VoicePlayHelper.getInstance().play(msg, localPath);
            }
        });
    }

    public void stopPlayVoice() {
        VoicePlayHelper.getInstance().stop();
    }

    public boolean isPlayingVoice() {
        return VoicePlayHelper.getInstance().isPlaying();
    }

    /**
     * Stops the background queue that runs the recorder's start and stop work.
     */
    public void quitActionQueue() {
        if (actionQueue != null) {
            actionQueue.quit();
        }
    }

    /**
     * Wraps the type and optional data in one map. WritableMap, String and Integer keep their
     * kind; Double, Long and Float are all sent as doubles; any other type is left out, so only
     * the type is sent.
     */
    public void sendEvent(int type, Object data) {
        if (!isAvailable()) {
            return;
        }
        WritableMap params = ReactMapFactory.createMap();
        if (params != null) {
            params.putInt("type", type);
            if (data != null) {
                if (data instanceof WritableMap) {
                    params.putMap("data", (WritableMap)data);
                } else if (data instanceof String) {
                    params.putString("data", (String)data);
                } else if (data instanceof Integer) {
                    params.putInt("data", (Integer)data);
                } else if (data instanceof Double) {
                    params.putDouble("data", (Double)data);
                } else if (data instanceof Long) {
                    params.putDouble("data", (Long)data);
                } else if (data instanceof Float) {
                    params.putDouble("data", (Float)data);
                }
            }
        }
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit("LLCRNAudioRecordManagerListener", params);
    }

    /**
     * The recorder starts on the ActionQueue, away from the caller's thread; its result goes to
     * onPrepareResult, which posts back through ThreadManager.
     */
    private void prepareRecord() {
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                final Pair<Boolean, String> result = prepareRecorder();
                onPrepareResult(result);
            }
        });
    }

    /**
     * Used for dropped and cancelled takes. It unmutes at once and then stops the recorder with
     * true on the queue, so the stop runs after any pending prepare.
     */
    private void stopRecorder() {
        unmuteStream();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                recording = false;
                recorder.stop(true);
            }
        });
    }

    /**
     * Used only when finishing a take: the recorder stops with false, and recording is left for
     * finishRecord to set.
     */
    private void cancelRecorder() {
        unmuteStream();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                recorder.stop(false);
            }
        });
    }

    /// 准备阶段 将录音以及编码操作放入子线程，避免录音过程中出现阻塞发生错误
    private Pair<Boolean, String> prepareRecorder() {
        // Returns a reason string that onPrepareResult sends with type 3 and shows as a toast.
        if (contextRef.get().checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return new Pair<>(false, "没有录音权限");
        }
        recordPath = createRecordPath();
        if (recordPath == null) {
            sendEvent(3, null);
            return new Pair<>(false, "创建录音缓存失败");
        }
        // Type 2 is sent from the queue thread just before the recorder starts.
        sendEvent(2, null);
        // A failed start reports the localized failure text, or "" when the context is gone.
        if (!recorder.start3(true, recordPath)) {
            String reason = contextRef != null && contextRef.get() != null ?
                    contextRef.get().getString(R.string.lilithchat_sdk_record_tips_fail) : "";
            return new Pair<>(false, reason);
        }
        Logger.info("init voice recorder ok ... ");
        return new Pair<>(true, null);
    }

    private void onPrepareResult(final Pair<Boolean, String> result) {
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                // On success the 60 s timer starts; this also sets startTime, which stopRecord
                // relies on.
                if (result.first) {
                    startTimer();   /// 准备成功，开启计时
                } else {
                    sendEvent(3, result.second);
                    Toast.makeText(contextRef.get(), result.second, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /// 中断录音
    private void interruptRecord() {
        // The stop runs on the queue, and the timer stop and type 6 follow through ThreadManager,
        // so JavaScript hears of the interrupt only after the recorder has stopped.
        unmuteStream();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                recording = false;
                recorder.stop(true);
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        stopTimer();
                        sendEvent(6, null);
                    }
                });
            }
        });
    }

    /// 结束录音
    private void finishRecord() {
        // The take is kept: the recorder stops with false, and recording stays true until
        // onEncodeResult clears it.
        cancelRecorder();
        recording = true;
    }

    private void muteStream() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    private void unmuteStream() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    @Override
    public void onEncodeComplete(final long encodeTime) {
        Logger.info("voice encode complete ... >>> " + encodeTime);
        final int duration;
        // A value of 100 or less skips reading the file and is treated as a failure, reported as
        // -1.
        if (encodeTime > 100) {
            // The file length is read on the callback's thread; only the result is posted back.
            duration = encodeRecord();
        } else {
            duration = -1;
        }
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                onEncodeResult(duration);
            }
        });
    }

    @Override
    public void onRecordVolumeChange(final int volume) {
        /// 减少消息交互量
        if (volumeCounter < VOLUME_CHANGE_COUNT) {
            volumeCounter++;
            return;
        }
        volumeCounter = 0;
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                sendEvent(7, volume);
            }
        });
    }

    /// 读取录音时长
    private int encodeRecord() {
        return VoicePlayHelper.getInstance().getDurationOf(recordPath);
    }

    private void onEncodeResult(int duration) {
        if (duration == -1) {   /// 编码失败
            if (contextRef != null && contextRef.get() != null) {
                ToastHelper.showToast(contextRef.get().getString(R.string.lilithchat_sdk_record_tips_fail));
            }
        } else {
            // Rounds to whole seconds, with halves rounding up: 1499 ms gives 1 and 1500 ms gives
            // 2. Anything over 60 s is capped, so 61400 ms gives 61, which becomes 60.
            int time = (int) Math.round(duration / 1000d);
            if (time * 1000 > MAX_RECORD_DURATION) {
                time = 60;
            }
            // A take under 500 ms rounds to 0 and is treated as a cancel.
            if (time == 0) {   /// 时长圆整为0时视为取消
                sendEvent(6, null);
            } else {
                WritableMap params = ReactMapFactory.createMap();
                if (params != null) {
                    params.putString("path", recordPath);
                    params.putInt("duration", time);
                    sendEvent(4, params);
                }
            }
        }
        // State is reset on every outcome, so a new take can start.
        recordPath = null;
        recording = false;
        this.duration = 0;
    }

    /**
     * The queue is created and started once, on first use; the lock guards its creation when the
     * queue is first reached from several threads.
     */
    private ActionQueue getActionQueue() {
        if (actionQueue == null) {
            synchronized (VoiceRecordHelper.class) {
                if (actionQueue == null) {
                    actionQueue = new ActionQueue("VoiceRecordActionQueue");
                    actionQueue.start();
                }
            }
        }
        return actionQueue;
    }

    /**
     * The file is named by the current time in milliseconds and sits under the audio cache folder.
     */
    protected String createRecordPath() {
        File cacheDir = StorageUtils.getCacheDir(contextRef.get(), "cache/audlocal");
        return cacheDir.getAbsolutePath() + File.separator + System.currentTimeMillis();
    }

    private class RecordTimer extends CountDownTimer {

        public RecordTimer(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
        }

        @Override
        public void onFinish() {
            // onFinish only records the elapsed time at the 60 s mark; stopping the recorder is
            // left to stopRecord.
            duration = System.currentTimeMillis() - startTime;
        }
    }

    /**
     * Any previous timer is cancelled first, so only one countdown runs; startTime is taken right
     * after the new one starts.
     */
    private void startTimer() {
        stopTimer();
        timer = new RecordTimer(MAX_RECORD_DURATION, 1000);
        timer.start();
        startTime = System.currentTimeMillis();
    }

    private void stopTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        startTime = 0;
    }

    /**
     * There is an owner only when attach received an Activity; otherwise this returns null.
     */
    @Override
    public Activity getOwnerActivity() {
        if (contextRef.get() instanceof Activity) {
            return (Activity) contextRef.get();
        }
        return null;
    }

    /**
     * Only request 4001 has rationale text, which is read from the owner activity.
     */
    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        switch (requestCode) {
            case 4001: {
                return getOwnerActivity().getString(R.string.lilithchat_sdk_extension_menu_voice_msg_permission_explain);
            }
        }
        return null;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode,
                                           @NonNull final String[] permissions, @NonNull int[] grantResults, boolean neverAsk, boolean userFixedDialog) {
        if (requestCode == 4001) {
            // Both grants are required, in the order they were requested: storage first, then
            // audio.
            if (grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED
                    && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                /// 允许录音，继续
                prepareRecord();
            } else {
                if ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                        || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED)) {
                    // When neverAsk is false, the rationale appears in a dialog only if
                    // userFixedDialog is true; that dialog's OK button asks again on API 23 and
                    // up.
                    final String message = onShowRationalDialog(requestCode, null);
                    if (!neverAsk) {
                        if (userFixedDialog) {
                            AlertDialog alertDialog = new AlertDialog.Builder(getOwnerActivity())
                                    .setCancelable(false)
                                    .setMessage(message)
                                    .setPositiveButton(R.string.lilithchat_sdk_ok,
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    dialog.dismiss();
                                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                                        permissionRequester.requestPermissionsWithRationale(
                                                                4001,
                                                                new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                                        Manifest.permission.RECORD_AUDIO }, false);
                                                    }
                                                }
                                            })
                                    .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            dialog.dismiss();
                                        }
                                    }).create();
                            alertDialog.setCanceledOnTouchOutside(false);
                            alertDialog.show();
                        }
                        return;
                    }
                    // Reached when neverAsk is true: the system will not prompt again, so a
                    // snackbar offers the app settings under request code 4002.
                    Activity activity = getOwnerActivity();
                    Snackbar snackbar = CommonUtil.showSnackbar(activity, message)
                        .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                permissionRequester.openAppSettings(4002);
                            }
                        }).setActionTextColor(activity.getResources().getColor(
                                R.color.lilithchat_sdk_snackbar_action_color_orange));
                    View v = snackbar.getView();
                    v.setBackgroundColor(activity.getResources().getColor(
                            R.color.lilithchat_sdk_color_65));
                    snackbar.show();
                }
            }
        }
    }
}
