/*
 * A full-screen, transparent dialog that holds a single RNEditText and sends its text, selection,
 * send and back events to the InputDialogManager singleton. The constructor builds the view tree
 * and then sets the window flags. Each time the root layout is measured, a delayed task works out
 * the keyboard height and posts it through MessageDispatcher, and dismiss posts a height of zero.
 * The text field is set up from JavaScript-style input options, and its hint, input type,
 * character limit and content can be changed after the dialog is created.
 */
package sh.lilith.lilithchat.react.views;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.common.events.MessageDispatcher;
import sh.lilith.lilithchat.common.events.MessageEvent;
import sh.lilith.lilithchat.lib.thread.ThreadManager;
import sh.lilith.lilithchat.lib.util.CommonUtil;
import sh.lilith.lilithchat.open.AndroidBug5497Workaround;
import sh.lilith.lilithchat.react.common.InputDialogManager;
import sh.lilith.lilithchat.react.common.OrientationManager;

public class RNInputDialog extends Dialog implements TextWatcher, View.OnClickListener, SelectionWatcher {
    /**
     * Window flag values kept as constants.
     */
    private static final int LayoutParams_FLAG_TRANSLUCENT_NAVIGATION = 0x08000000;

    private static final int LayoutParams_FLAG_TRANSLUCENT_STATUS = 0x04000000;
    /**
     * ARGB hint color: alpha 0x61 (97 of 255, about 38% opacity) on black.
     */
    private static final int HINT_COLOR = 0x61000000;
    private static final int BACKGROUND_COLOR = 0xFFFFFFFF;
    /**
     * Fully transparent, so whatever is behind the dialog shows through around the input bar.
     */
    private static final int ROOT_BACKGROUND_COLOR = 0x00000000;

    private Context mContext;

    private boolean mIsTitleBarShow = false;

    /**
     * inputType is an index into the table in convertInputType; maxLength 0 or below means no
     * length limit; needKb asks for focus, and so the keyboard, right away.
     */
    public RNInputDialog(@NonNull Context context, String inputStr, int inputType, boolean autocorrect, boolean multiLine, boolean password, String inputPlaceHolder, int maxLength, boolean needKb) {
        super(context);
        mContext = context;

        Window window = getWindow();
        // requestFeature has to be called before setContentView, which is why it comes before the
        // view is built.
        window.requestFeature(Window.FEATURE_NO_TITLE);
        // Color 0 is fully transparent, so the dialog window itself draws no background.
        window.setBackgroundDrawable(new ColorDrawable(0));
        View view = createSoftInputView(inputStr, inputType, autocorrect, multiLine, password, inputPlaceHolder, maxLength, needKb);
        setContentView(view);


        // The layout is set after setContentView so that the dialog covers the whole screen
        // instead of wrapping its content.
        window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.MATCH_PARENT);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        // On API 28 and later, the window may also draw into the display cutout area on the short
        // edges.
        if (Build.VERSION.SDK_INT >= 28) {
            WindowManager.LayoutParams params = getWindow().getAttributes();
            params.layoutInDisplayCutoutMode = WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES;
            getWindow().setAttributes(params);
        }
    }

    /**
     * Builds the content view. It inflates the input layout, wires the edit text and the send
     * button, and wraps both in a full-screen FrameLayout that measures the keyboard and dismisses
     * the dialog on a tap.
     */
    private View createSoftInputView(String inputStr, int inputType, boolean autocorrect, boolean multiLine, boolean password, String inputPlaceHolder, int maxLength, boolean needKb) {
        View view;
        view = LayoutInflater.from(mContext).inflate(R.layout.lilithchat_sdk_input_dialog, null);
        final RNEditText et_content = (RNEditText) view.findViewById(R.id.lilithchat_sdk_inputdialog_edittext);

        // Only in portrait is the field made full width and 44dp tall; in other orientations it
        // keeps the size set in the layout.
        if("portrait".equals(OrientationManager.getInstance().orientation)){
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) et_content.getLayoutParams();
            params.width = ViewGroup.LayoutParams.MATCH_PARENT;
            params.height = CommonUtil.dpToPx(mContext, 44.0F);
            et_content.setLayoutParams(params);
        }

        et_content.setSelectionWatcher(this);
        et_content.setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the keyboard's send action is handled here; other actions return false so
                // the default handling applies.
                if (actionId == EditorInfo.IME_ACTION_SEND) {
                    InputDialogManager.getInstance().onSendClicked();
                    reportStrAndHide(getSoftInputStr(), false);
                    handled = true;
                }
                return handled;
            }
        });
        // Sets up the text before the focus listener is added and before the field requests focus.
        setupTextInput(et_content, inputStr, inputType, autocorrect, multiLine, password, inputPlaceHolder, maxLength);
        et_content.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus){
                    // Each time the field gains focus, the keyboard is forced visible and the
                    // fullscreen flag is applied again.
                    getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            }
        });

        if(needKb) {
            et_content.requestFocus();
        }
        et_content.setOnBackPressedListener(new RNEditTextOnBackPressedListener() {
            @Override
            public void onBackPressed() {
                // A back press in the field reports the text with the keyboard-hide variant and
                // then closes the dialog.
                reportStrAndHide(getSoftInputStr(), true);
                dismiss();
            }
        });

        Button btn_submit = (Button) view.findViewById(R.id.lilithchat_sdk_inputdialog_send);
        btn_submit.setOnClickListener(this);

        FrameLayout root = new FrameLayout(mContext) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                // Report the keyboard height once the layout has settled
                ThreadManager.postDelayed(100L, new Runnable() {
                    @Override
                    public void run() {
                        // The keyboard height is the screen height minus the usable height plus 40
                        // px; a 2000 px screen with 1200 px usable gives 840 px, which is turned
                        // into dp before it is posted.
                        int h = AndroidBug5497Workaround.getInstance().getScreenHeight() - AndroidBug5497Workaround.getInstance().getUsableHeight() + 40;
                        MessageDispatcher.getInstance().post(MessageEvent.MessageType.INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED, CommonUtil.pxToDp(RNInputDialog.this.mContext, h));
                    }
                });
            }
        };
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        // The root fills the screen, so a tap outside the input bar dismisses the dialog.
        root.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RNInputDialog.this.dismiss();
            }
        });

        root.setLayoutParams(params);
        root.setBackgroundColor(ROOT_BACKGROUND_COLOR);
        // Inflating with a null parent leaves the view detached, so the removal here only applies
        // if the view already has a parent.
        if (view.getParent() !=null){
            ((ViewGroup)view.getParent()).removeView(view);
        }
        root.addView(view);
        return root;
    }

    /**
     * Applies the initial text, hint, input type, IME options and optional length limit, then
     * moves the cursor to the end of the text that was kept.
     */
    private void setupTextInput(final EditText et_content, final String str, final int inputType, final boolean autoCorrect, final boolean multiline, final boolean secure, final String placeHolder, int maxLength){
        et_content.setText(str);
        et_content.setHint(placeHolder);
        et_content.setHintTextColor(HINT_COLOR );
        et_content.setInputType(convertInputType(inputType, autoCorrect, multiline, secure));
        // NO_EXTRACT_UI stops the keyboard from opening a full-screen edit box in landscape, and
        // ACTION_SEND makes the enter key fire the send action handled above.
        et_content.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEND);
        // A maxLength of 0 or below adds no filter, so the text has no length limit.
        if(maxLength > 0){
            et_content.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
        }
        et_content.addTextChangedListener(this);
        et_content.setSelection(et_content.getText().length());
        et_content.setClickable(true);
    }

    /**
     * Maps an index from 0 to 10 to an Android input type and adds the text flags. Any index
     * outside that range returns only the flags, with no class bits.
     */
    private int convertInputType(int inputType, boolean autoCorrect, boolean multiline, boolean secure) {
        int flags = (autoCorrect ? InputType.TYPE_TEXT_FLAG_AUTO_CORRECT : InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS)
                | (multiline ? InputType.TYPE_TEXT_FLAG_MULTI_LINE : 0)
                | (secure ? InputType.TYPE_TEXT_VARIATION_PASSWORD : 0);
        // Index 4 gives TYPE_CLASS_NUMBER (2), and 2 & 2 is nonzero, so no flags are added; index
        // 0 gives TYPE_CLASS_TEXT (1), and 1 & 2 is 0, so the flags are added.
        if (inputType >= 0 && inputType <= 10) {
            int[] types =
                    {
                            InputType.TYPE_CLASS_TEXT,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                            InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI,
                            InputType.TYPE_CLASS_NUMBER,
                            InputType.TYPE_CLASS_PHONE,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME | InputType.TYPE_TEXT_FLAG_CAP_WORDS,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS,
                            InputType.TYPE_CLASS_TEXT,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES,
                            InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI
                    };

            int result = types[inputType];
            // Numeric and phone types take no text flags
            if ((result & InputType.TYPE_CLASS_NUMBER) == 0) {
                result |= flags;
            }

            return result;

        } else {
            return flags;
        }
    }

    @Override
    public void dismiss() {
        // Posting a height of 0 on every dismiss tells listeners that the keyboard area has gone,
        // whichever path closed the dialog.
        super.dismiss();
        MessageDispatcher.getInstance().post(MessageEvent.MessageType.INPUT_DIALOG_KEYBOARD_HEIGHT_CHANGED, 0);
    }

    /**
     * Clears the field in place; nothing happens if the view cannot be found.
     */
    public void clear(){
        EditText editText = (EditText) findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        Editable editable = editText == null ? null : editText.getText();
        if (editable != null) {
            editable.clear();
        }
    }

    public void setSoftInputStr(String str){
        EditText editText = (EditText) findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        if(editText != null){
            editText.setText(str);
            // Puts the cursor at the end of the text actually kept, which a length filter may
            // have shortened.
            editText.setSelection(editText.getText().length());
        }
    }

    /**
     * A limit of 0 or below installs an empty filter array, which removes any existing length
     * limit.
     */
    public void setCharacterLimit(int limit){
        EditText editText = (EditText) findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        if(editText != null){
            if(limit > 0){
                editText.setFilters(new InputFilter[]{new InputFilter.LengthFilter(limit)});
            } else{
                editText.setFilters(new InputFilter[0]);
            }
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        // Forwards every text edit to InputDialogManager before and after it happens.
        InputDialogManager.getInstance().rememberText(s, start, count, after);
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        InputDialogManager.getInstance().onTextChanged(s, start, before, count);
    }

    @Override
    public void afterTextChanged(Editable s) {
        // Every change in the text reports the input to the manager without hiding the keyboard.
        reportStrAndHide(s.toString(), false);
    }

    @Override
    public void onSelectionChanged(int start, int end) {
        InputDialogManager.getInstance().onSelectionChanged(start, end);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.lilithchat_sdk_inputdialog_send) {
            InputDialogManager.getInstance().onSendClicked();
            reportStrAndHide(getSoftInputStr(), false);
        }
    }

    @Override
    public void onBackPressed() {
        String str = getSoftInputStr();
        reportStrAndHide(str, true);
    }

    /**
     * Only keyboardHide chooses which manager call is made; str is not passed on to either call.
     */
    private void reportStrAndHide(String str, boolean keyboardHide){
        if(keyboardHide){
            InputDialogManager.getInstance().reportInputAndHide();
        } else{
            InputDialogManager.getInstance().reportInput();
        }
    }

    /**
     * Returns the field's text with leading and trailing whitespace trimmed, or null when the
     * field cannot be found.
     */
    private String getSoftInputStr() {
        EditText editText = (EditText) findViewById(R.id.lilithchat_sdk_inputdialog_edittext);
        if (editText == null) {
            return null;
        }
        return editText.getText().toString().trim();
    }

    /**
     * Looks up the platform's status bar height by resource name and returns 0 when that resource
     * does not exist.
     */
    private int getStatusBarHeight() {
        int result = 0;
        int resourceId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            result = mContext.getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }
}
