/*
 * Drives press-to-talk recording. onLongPress checks preconditions, stops voice playback, mutes
 * music and requests storage and microphone permission. Once both are granted, the recorder starts
 * on a lazily created ActionQueue and a sixty-second countdown updates the panel. onClick discards
 * a take shorter than one second or stops the recorder for encoding. onEncodeComplete then
 * measures the file and passes its path and length in seconds to the VoiceRecordListener. The
 * sending flag blocks a new take until that result is handled, and release quits the queue and
 * unregisters permission callbacks.
 */
package sh.lilith.lilithchat.pages.chat.voice;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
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

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.activities.PermissionHost;
import sh.lilith.lilithchat.common.friends.FriendListManager;
import sh.lilith.lilithchat.common.notify.ToastHelper;
import sh.lilith.lilithchat.lib.log.Logger;
import sh.lilith.lilithchat.lib.thread.ActionQueue;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.lib.util.StorageUtils;
import sh.lilith.lilithchat.lib.voice.VoiceRecorder2;
import sh.lilith.lilithchat.pages.chat.voice.ui.ContinuousTouchListener;
import sh.lilith.lilithchat.pages.chat.voice.ui.VoiceRecordPanelBase;
import sh.lilith.lilithchat.sdk.SdkStrings;

public class VoiceRecordHelper implements PermissionHost, VoiceRecorder2.RecordListener, ContinuousTouchListener {

    private RecordCountdown countdownTimer;
    private ActionQueue actionQueue;

    /**
     * Limits in milliseconds: the countdown runs for maxDuration, onClick discards takes shorter
     * than minDuration, and finishRecord caps the reported length at sixty seconds.
     */
    protected final int maxDuration = 60 * 1000;
    protected final int warnDuration = 10 * 1000;
    protected final int minDuration = 1 * 1000;

    /**
     * startTime is 0 whenever no countdown is running; onClick relies on this to tell a take that
     * never started from one in progress.
     */
    private long startTime = 0;
    private long duration = 0;
    /**
     * Set when a take is handed to the recorder to finish and cleared in handleResult, so
     * onLongPress refuses a new take until the encoding result arrives.
     */
    private boolean sending = false;

    private Context context;

    public boolean blocked;
    private int type;
    private long targetId;

    private VoiceRecordPanelBase panel;

    private PermissionRequester activityHelper;

    /**
     * Formats elapsed milliseconds as minutes and seconds. The zone is set to UTC before each use
     * so that a Date built from a small millisecond count is not shifted by the device offset.
     */
    private SimpleDateFormat timeFormat = new SimpleDateFormat("mm:ss", Locale.US);

    private VoiceRecorder2 recorder;
    private String recordPath;
    private final int themeColor;

    private AudioManager audioManager;
    private Vibrator vibrator;

    private final int volumeStep = 10;
    /**
     * Counts volume callbacks dropped since the last one forwarded to the panel.
     */
    int volumeCounter = 0;

    public VoiceRecordHelper(Context context, VoiceRecordPanelBase recordPanel, int type, long targetId) {
        this.context = context;
        this.panel = recordPanel;
        this.recorder = new VoiceRecorder2(this);
        Resources res = this.context.getResources();
        themeColor = res.getColor(R.color.lilithchat_sdk_voice_record_panel_span_text);

        this.type = type;
        this.targetId = targetId;

        audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
        vibrator = (Vibrator)this.context.getSystemService(Context.VIBRATOR_SERVICE);
        // PermissionRequester reports results back through this object's PermissionHost methods;
        // its callbacks stay registered until release.
        activityHelper = new PermissionRequester(this);
        activityHelper.registerCallbacks();
    }

    /**
     * The permission dialog and snackbar are built on this Activity; a context that is not an
     * Activity yields null.
     */
    @Override
    public Activity getOwnerActivity() {
        if (context instanceof Activity)
            return (Activity)context;
        return null;
    }

    /**
     * Supplies the explanation text for request code 3001 and null for any other code. The denial
     * branch of onRequestPermissionsResult reuses it as its hint text.
     */
    @Override
    public String onShowRationalDialog(int requestCode, String[] permissions) {
        switch (requestCode) {
            case 3001:
                return SdkStrings.getString(R.string.lilithchat_sdk_extension_menu_voice_msg_permission_explain);
        }
        return null;
    }

    /**
     * Only request code 3001 is handled. Granting both permissions starts the recorder. A denial
     * of either shows the explanation: a dialog that asks again when showRationale is false and
     * shouldRequest is true, or a snackbar linking to app settings when showRationale is true.
     * When both flags are false nothing is shown.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults, boolean showRationale, boolean shouldRequest) {
        if (requestCode == 3001) {
            // Results are read by index, in the order onLongPress requested them: storage first,
            // then microphone.
            if (grantResults != null && grantResults.length > 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {
                prepareRecorder();
            }
            else if (grantResults != null && ((grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED)
                    || (grantResults.length > 1 && grantResults[1] == PackageManager.PERMISSION_DENIED))) {
                String hintText = onShowRationalDialog(requestCode, null);

                if (!showRationale) {
                    if (shouldRequest) {
                        AlertDialog dlg = new AlertDialog.Builder(getOwnerActivity())
                                .setCancelable(false)
                                .setMessage(hintText)
                                .setPositiveButton(R.string.lilithchat_sdk_ok, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                        // The request is made again only from API 23, where
                                        // runtime permissions exist; on older versions the button
                                        // just closes the dialog.
                                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                            activityHelper.requestPermissionsWithRationale(
                                                    3001,
                                                    new String[] {
                                                            Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                                            Manifest.permission.RECORD_AUDIO
                                                    }, false);
                                        }
                                    }
                                })
                                .setNegativeButton(R.string.lilithchat_sdk_cancel, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {
                                        dialog.dismiss();
                                    }
                                })
                                .create();
                        dlg.setCanceledOnTouchOutside(false);
                        dlg.show();
                    }
                }
                else {
                    // The Activity is dereferenced for colors below, so this branch needs the
                    // helper to have been built with an Activity context.
                    Activity theActivity = getOwnerActivity();
                    Snackbar snack = CommonUtil.showSnackbar(theActivity, hintText)
                            .setAction(R.string.lilithchat_sdk_settings, new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activityHelper.openAppSettings(3002);
                                }
                            }).setActionTextColor(theActivity.getResources().getColor(R.color.lilithchat_sdk_snackbar_action_color_orange));
                    View snackbarView = snack.getView();
                    snackbarView.setBackgroundColor(theActivity.getResources().getColor(R.color.lilithchat_sdk_color_65));
                    snack.show();
                }
            }
        }
    }

    private VoiceRecordListener listener;

    public void setRecordListener(VoiceRecordListener listener) {
        this.listener = listener;
    }

    /**
     * Creates and starts the background queue on first use; every recorder start and stop call is
     * posted to it. The null check is repeated under the class lock before the queue is created.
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

    public void release() {
        if (actionQueue != null) {
            actionQueue.quit();
        }
        activityHelper.unregisterCallbacks();
    }

    /**
     * Mutes music while a take is set up and recorded; interruptRecording, discardRecording and
     * finishRecorder each undo it.
     */
    private void muteStream() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    private void unmuteStream() {
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    /**
     * Runs once the recorder has started. It cancels any earlier countdown and starts a new one of
     * maxDuration with one-second ticks. It also stamps startTime, so onClick treats the take as
     * in progress, and shows the starting time.
     */
    private void startRecording() {
        panel.setSubtitle((CharSequence) context.getString(R.string.lilithchat_sdk_voice_recording));
        stopTimer();
        countdownTimer = new RecordCountdown(maxDuration, 1000);
        countdownTimer.start();

        startTime = System.currentTimeMillis();
        updateTimerDisplay(maxDuration - 1);
    }

    /**
     * Clearing startTime here means any path that goes through resetState also sends the next
     * onClick to the interrupt branch.
     */
    private void stopTimer() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        startTime = 0;
    }

    /**
     * After 200 ms this hides the panel and finishes the take so it is kept, as a normal release
     * would.
     */
    private void scheduleStop() {
        ThreadManager.postDelayed(200L, new Runnable() {
            @Override public void run() {
                resetState(); stopRecording();
            }
        });
    }

    /**
     * millis is the time remaining. Integer division cuts it to whole seconds before Math.round,
     * and the result is subtracted from maxDuration to show elapsed time. For example, 45,500 ms
     * remaining gives 45 s, and 60,000 − 45,000 = 15,000 ms is shown as 00:15; onFinish passes 0,
     * which is shown as 01:00.
     */
    private void updateTimerDisplay(long millis) {
        long timeMillis = Math.abs(maxDuration - Math.round(millis / 1000) * 1000);
        timeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        panel.setDuration(timeFormat.format(new Date(timeMillis)));
    }

    /**
     * When type is 2, a target contained in FriendListManager or a set blocked flag refuses the
     * take. Missing external storage or an earlier take still sending also refuse it. Each refusal
     * shows a toast and returns before anything is muted or shown.
     */
    @Override
    public void onLongPress(View startedView) {
        if (type == 2) {
            if (FriendListManager.getInstance().containsItem(targetId)) {
                ToastHelper.showToast(context.getString(R.string.lilithchat_sdk_blacklist_cant_send_msg));
                return;
            }
            else if (blocked) {
                ToastHelper.showToast(context.getString(R.string.lilithchat_sdk_blacklist_cant_send_msg2));
                return;
            }
        }

        if (!StorageUtils.isExternalStorageAvailable()) {
            ToastHelper.showToast(context.getString(R.string.lilithchat_sdk_record_tips_sd_card));
            return;
        }
        if (sending) {
            ToastHelper.showToast(context.getString(R.string.lilithchat_sdk_record_tips_sending));
            return;
        }

        Logger.log("starting voice record ... ");

        VoicePlayControl.getInstance().stop();
        muteStream();

        vibrator.vibrate(40L);
        panel.show();

        // Recording starts only from onRequestPermissionsResult, which checks grantResults in this
        // same order: storage, then microphone.
        activityHelper.requestPermissions(
                3001,
                new String[]{
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.RECORD_AUDIO
                });
    }

    /**
     * Hides the panel and discards the take. onRecorderReady also calls this, with a null view,
     * when the recorder fails to start.
     */
    @Override
    public void onCancel(View startedView) {
        Logger.log("cancel voice record ... ");
        resetState();
        discardRecording();
    }

    /**
     * The same type 2 checks as onLongPress make the click do nothing.
     */
    @Override
    public void onClick(View startedView) {
        if (type == 2) {
            if (FriendListManager.getInstance().containsItem(targetId)) {
                return;
            }
            else if (blocked) {
                return;
            }
        }

        // startTime is still 0 while permission or recorder setup is pending, or after the
        // countdown has been stopped. In that case the recorder is stopped with true, the panel is
        // hidden and the too-short toast is shown.
        if (startTime == 0) {
            Logger.log("interrupt voice record ... ");
            interruptRecording();
        }
        else {
            Logger.log("end voice record ... ");
            duration = System.currentTimeMillis() - startTime;
            // A short take is discarded only while the panel is still showing. For example, a
            // release 700 ms after start with the panel visible discards the take and shows the
            // too-short toast; a release at 1,200 ms goes to stopRecording.
            if (duration < minDuration && panel.isShowing()) {
                discardRecording();
                ToastHelper.showToast(context.getString(R.string.lilithchat_sdk_record_tips_too_short));
            }
            else {
                stopRecording();
            }
            resetState();
        }
    }

    /**
     * The panel reset and toast are posted through ThreadManager only after recorder.stop has run
     * on the queue.
     */
    private void interruptRecording() {
        unmuteStream();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                recorder.stop(true);

                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        resetState();
                        ToastHelper.showToast(context.getString(R.string.lilithchat_sdk_record_tips_too_short));
                    }
                });
            }
        });
    }

    /**
     * This and finishRecorder differ only in the flag passed to recorder.stop: true on every path
     * that drops the take, false on the one path that keeps it for encoding.
     */
    private void discardRecording() {
        unmuteStream();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                recorder.stop(true);
            }
        });
    }

    private void finishRecorder() {
        unmuteStream();
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                recorder.stop(false);
            }
        });
    }

    /**
     * Setup runs on the action queue, and its result goes to onRecorderReady, which applies it
     * through ThreadManager.
     */
    private void prepareRecorder() {
        getActionQueue().post(new Runnable() {
            @Override
            public void run() {
                Pair<Boolean, String> result = initRecorder();
                onRecorderReady(result);
            }
        });
    }

    private void onRecorderReady(final Pair<Boolean, String> result) {
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                if (result.first) {
                    startRecording();
                }
                else {
                    // On failure the panel is hidden and the take discarded before the reason text
                    // from initRecorder is shown.
                    onCancel(null);
                    Toast.makeText(context, result.second, Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Returns success, or failure with a reason. The microphone permission is checked, a fresh
     * path is stored in recordPath, and the recorder is started on it. getRecordDuration and
     * finishRecord later read recordPath.
     */
    private Pair<Boolean, String> initRecorder() {
        if (context.checkCallingOrSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            return new Pair<Boolean, String>(false, "No recording permission");
        }

        recordPath = createCachePath();
        if (recordPath == null) {
            return new Pair<Boolean, String>(false, "Failed to create recording cache");
        }
        if (!recorder.start3(true, recordPath)) {
            return new Pair<Boolean, String>(false, "Recording failed, please check the device");
        }

        Logger.log("init voice recorder ok ... ");
        return new Pair<Boolean, String>(true, null);
    }

    /**
     * Each take gets a file under the cache/audlocal cache directory, named by the current time in
     * milliseconds with no extension.
     */
    protected String createCachePath() {
        String filePath = StorageUtils.getCacheDir(context, "cache/audlocal").getAbsolutePath() + File.separator
                + System.currentTimeMillis();
        return filePath;
    }

    private void resetState() {
        stopTimer();
        panel.hide();
    }

    /**
     * sending is set as soon as the stop is queued, so onLongPress refuses new takes until
     * handleResult clears the flag.
     */
    private void stopRecording() {
        finishRecorder();
        sending = true;
    }

    /**
     * Called by the recorder when encoding ends. A msg above 100 counts as success, and the file
     * is then measured by VoicePlayHelper.getDurationOf, which itself returns -1 on failure. A msg
     * of 100 or less is reported as -1 directly.
     */
    @Override
    public void onEncodeComplete(final long msg) {
        Logger.log("voice encode complete ... >>> " + msg);
        int duration = msg > 100 ? getRecordDuration() : -1;
        notifyEncodeResult(duration);
    }

    private int getRecordDuration() {
        return VoicePlayHelper.getInstance().getDurationOf(recordPath);
    }

    /**
     * The toast or listener call is made from a ThreadManager post rather than inside the recorder
     * callback.
     */
    private void notifyEncodeResult(final int duration) {
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                handleResult(duration);
            }
        });
    }

    /**
     * finishRecord reads recordPath, so it must run before recordPath is cleared below; clearing
     * sending afterwards allows the next take.
     */
    private void handleResult(final int duration) {
        if (duration == -1) {
            ToastHelper.showToast(context.getString(R.string.lilithchat_sdk_record_tips_fail));
        }
        else {
            finishRecord(duration);
        }

        recordPath = null;
        sending = false;
        this.duration = 0;
    }

    /**
     * Converts milliseconds to rounded seconds and caps the result at 60. For example, 1,499 ms
     * gives 1 and 59,600 ms gives 60, while 61,600 ms rounds to 62, which exceeds maxDuration and
     * becomes 60. Without a listener the result is dropped.
     */
    private void finishRecord(int durationMLS) {
        if (listener == null)
            return;
        int seconds = (int)Math.round((double)durationMLS/1000.0);
        int duration = seconds * 1000 > maxDuration?60:seconds;
        listener.onRecordFinish(recordPath, duration);
    }

    /**
     * volumeCounter counts up from 0, so ten calls are dropped and the eleventh forwards its
     * volume to the panel and resets the count.
     */
    @Override
    public void onRecordVolumeChange(final int volume) {
        // Only every volumeStep-th change is forwarded to the panel
        if (volumeCounter < volumeStep) {
            volumeCounter++;
            return;
        }
        volumeCounter = 0;
        ThreadManager.post(new Runnable() {
            @Override
            public void run() {
                if (panel != null)
                    panel.setVolume(volume);
            }
        });
    }

    public interface VoiceRecordListener {
        void onRecordFinish(String path, int durationS);
    }

    /**
     * Counts down maxDuration in one-second ticks, refreshing the elapsed-time display on each
     * tick.
     */
    private class RecordCountdown extends CountDownTimer {
        public RecordCountdown(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            updateTimerDisplay(millisUntilFinished);
        }

        /**
         * Once the full time has run, the elapsed time is recorded, 01:00 is shown and the take is
         * finished after the short delay in scheduleStop.
         */
        @Override
        public void onFinish() {
            duration = System.currentTimeMillis() - startTime;
            updateTimerDisplay(0);
            scheduleStop();
        }
    }
}
