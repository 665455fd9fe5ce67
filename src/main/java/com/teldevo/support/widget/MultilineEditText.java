/*
 * An EditText for multi-line input whose soft keyboard still shows a NEXT or DONE action key.
 * After the superclass fills the EditorInfo, the override keeps a NEXT or DONE action. It then
 * clears IME_FLAG_NO_ENTER_ACTION, which TextView sets for multi-line fields and which makes the
 * keyboard show Enter as a newline key instead.
 */
package com.teldevo.support.widget;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

/**
 * 多行EditText: 保留输入法的Action键(NEXT/DONE), 并去除IME_FLAG_NO_ENTER_ACTION,
 * 使得多行输入时仍能触发Action事件.
 */
public class MultilineEditText extends EditText {
    public MultilineEditText(Context context) {
        super(context);
    }

    public MultilineEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MultilineEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @TargetApi(21)
    public MultilineEditText(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        InputConnection con = super.onCreateInputConnection(outAttrs);
        // Keeps only the action bits, such as IME_ACTION_DONE, out of the flags that are also
        // packed into imeOptions.
        int keyAction = outAttrs.imeOptions & EditorInfo.IME_MASK_ACTION;
        if (keyAction == EditorInfo.IME_ACTION_NEXT) {
            //改变返回键
            outAttrs.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        } else if (keyAction == EditorInfo.IME_ACTION_DONE) {
            outAttrs.imeOptions &= ~EditorInfo.IME_MASK_ACTION;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_DONE;
        }

        // With this flag removed, the keyboard's Enter key fires the editor action rather than
        // inserting a line break.
        if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
            //已经添加了IME_FLAG_NO_ENTER_ACTION 属性,去除
            outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
        }
        return con;
    }
}
