/*
 * Key listener that, for an EditText only, reacts to key code 84 by asking KeyBoardUtils to hide
 * the soft keyboard and consuming the event; any other view or key passes through unhandled.
 */
package com.teldevo.support.listener;

import android.content.Context;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;

import com.teldevo.support.utils.KeyBoardUtils;

/**
 * 在输入框中按下搜索键时隐藏软键盘
 */
public class KeyBoardHideListener implements View.OnKeyListener {
    private Context context;

    public KeyBoardHideListener(Context context) {
        this.context = context;
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (v instanceof EditText) {
            if (keyCode == 84) {
                KeyBoardUtils.hideKeyboardWithEditText(context, (EditText) v);
                return true;
            }
        }
        return false;
    }
}
