/*
 * Keeps one shared input dialog and forwards what the user types in it to JavaScript as
 * "LLCInputDialogTextChanged" events, each tagged with an integer type. Each edit first goes to
 * rememberText and then to onTextChanged, so the text as it was before the edit is at hand to diff
 * against; cursor moves come in through onSelectionChanged. reportInput, onSendClicked and
 * reportInputAndHide share the inputStarted flag, so a type 2 start event goes out once per input
 * session, before that session's end or cancel. Dialog work is posted through ThreadManager and
 * reads the dialog field only when it runs, so each runnable checks it for null again.
 */
package sh.lilith.lilithchat.react.common;

import android.support.v7.app.AppCompatActivity;

import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;

import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.open.ReactViewManager;
import sh.lilith.lilithchat.react.util.ReactMapFactory;
import sh.lilith.lilithchat.react.views.RNInputDialog;

public class InputDialogManager extends BaseEventEmitter {

    /**
     * Eagerly created single instance; the private constructor prevents others, so all dialog and
     * selection state is shared by every caller.
     */
    private static final InputDialogManager instance = new InputDialogManager();

    public static InputDialogManager getInstance() {
        return instance;
    }

    /**
     * Full text before the current edit; rememberText must set it before each onTextChanged, which
     * slices it using the edit's start and before.
     */
    private String lastText;
    /**
     * Last selection sent to JavaScript. Both fields start at 0, so a first report of 0,0 sends
     * nothing.
     */
    private int selectionStart;
    private int selectionEnd;

    private RNInputDialog dialog;
    /**
     * True from the first reported edit until send or cancel; it gates the type 2 event.
     */
    private boolean inputStarted;

    private InputDialogManager() {
    }

    /**
     * Only the text is kept; the range arguments are not needed because onTextChanged receives the
     * same start and the old length as before.
     */
    public void rememberText(CharSequence s, int start, int count, int after) {
        lastText = s.toString();
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Nothing was removed and nothing was inserted, so there is no change to report.
        if (count == 0 && before == 0) return;

        final String text = s.toString();
        // Example: with lastText "abc", typing "d" at the end gives start 3, before 0 and count 1,
        // so text is "d", previousText is "" and the range is 3 to 3. Replacing "b" with "x" gives
        // start 1, before 1 and count 1, so the range is 1 to 2.
        final String changedText = text.substring(start, start + count);
        final String prevText = lastText.substring(start, start + before);

        // A same-length replacement with identical characters changes nothing visible and is
        // dropped as noise.
        if (count == before) {
            if (changedText.equals(prevText)) {
                return;
            }
        }

        if (!isAvailable()) {
            return;
        }

        WritableMap params = ReactMapFactory.createMap();
        if (params == null) {
            return;
        }
        params.putInt("type", 1);
        params.putString("fullText", s.toString());
        params.putString("text", changedText);
        params.putString("previousText", prevText);
        params.putInt("start", start);
        // end is measured in the old text, so start to end marks the span that text replaced.
        params.putInt("end", start + before);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCInputDialogTextChanged", params);
    }

    public void onSelectionChanged(int selStart, int selEnd) {
        // Duplicate reports are filtered out. The stored pair is updated even when JavaScript is
        // unavailable, so a later event fires only on a real change.
        if (selectionStart != selStart || selectionEnd != selEnd) {
            if (isAvailable()) {
                WritableMap params = ReactMapFactory.createMap();
                if (params != null) {
                    params.putInt("type", 4);
                    params.putInt("start", selStart);
                    params.putInt("end", selEnd);
                    reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                            .emit("LLCInputDialogTextChanged", params);
                }
            }
            selectionStart = selStart;
            selectionEnd = selEnd;
        }
    }

    public void notifyInputStart() {
        if (!isAvailable()) {
            return;
        }

        WritableMap params = ReactMapFactory.createMap();
        if (params == null) {
            return;
        }
        params.putInt("type", 2);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCInputDialogTextChanged", params);
    }

    public void notifyInputEnd() {
        if (!isAvailable()) {
            return;
        }

        WritableMap params = ReactMapFactory.createMap();
        if (params == null) {
            return;
        }
        params.putInt("type", 3);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCInputDialogTextChanged", params);
    }

    public void notifyInputCancel() {
        if (!isAvailable()) {
            return;
        }

        WritableMap params = ReactMapFactory.createMap();
        if (params == null) {
            return;
        }
        params.putInt("type", 5);
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                .emit("LLCInputDialogTextChanged", params);
    }

    /**
     * An edit in the dialog: the first one since the last end or cancel starts the input (type 2).
     */
    public void reportInput() {
        if (!inputStarted) {
            inputStarted = true;
            notifyInputStart();
        }
    }

    /**
     * Send was pressed: the input ends (type 3); JS sends the text it got with the changes.
     */
    public void onSendClicked() {
        inputStarted = false;
        notifyInputEnd();
    }

    /**
     * The keyboard is closed: the input is cancelled (type 5) and the dialog hidden.
     */
    public void reportInputAndHide() {
        inputStarted = false;
        notifyInputCancel();
        hideDialog();
    }

    public void showEmpty() {
        showDialog(null, null, false);
    }

    public void showWithText(String text, String hint) {
        showDialog(text, hint, false);
    }

    public void showDialog(final String text, final String hint, final boolean emptyAvailable) {
        // If the dialog is already showing, it is only shown again and text, hint and
        // emptyAvailable are ignored. Otherwise any old dialog is dismissed and a new one is built
        // from these arguments.
        if (isDialogShowing()) {
            if (dialog != null) {
                ThreadManager.post(new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null) {
                            dialog.show();
                        }
                    }
                });
            }
            return;
        }

        // The activity is checked before posting and again inside the runnable, since it may be
        // gone by the time the runnable runs.
        if (ReactViewManager.getInstance().getActivity() != null) {
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    AppCompatActivity activity = ReactViewManager.getInstance().getActivity();
                    if (activity == null) {
                        return;
                    }
                    if (dialog != null) {
                        try {
                            dialog.dismiss();
                        } catch (IllegalArgumentException e) {
                            // its activity was destroyed, and its window was removed with it
                        }
                    }
                    // A fresh dialog is built for each show, so text from an earlier dialog is
                    // kept only if it is passed in again as text.
                    dialog = new RNInputDialog(activity, text, 0,
                            false, false, false, hint, 500, emptyAvailable);
                    dialog.show();
                }
            });
        }
    }

    /**
     * Acts only on a showing dialog; hiding keeps the instance, so clearDialog and dismissDialog
     * can still reach it.
     */
    public void hideDialog() {
        if (!isDialogShowing()) {
            return;
        }

        if (dialog != null) {
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.hide();
                    }
                }
            });
        }
    }

    /**
     * The field stays set after dismissal, so isDialogShowing then depends on the dialog's own
     * state.
     */
    public void dismissDialog() {
        if (dialog == null) {
            return;
        }

        if (dialog != null) {
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }
            });
        }
    }

    /**
     * Clears the existing dialog whether or not it is showing.
     */
    public void clearDialog() {
        if (dialog != null) {
            ThreadManager.post(new Runnable() {
                @Override
                public void run() {
                    if (dialog != null) {
                        dialog.clear();
                    }
                }
            });
        }
    }

    private boolean isDialogShowing() {
        return dialog != null && dialog.isShowing();
    }

}
