/*
 * Shows a waiting dialog without a title, built from a layout, with an optional line of text.
 * newInstance adds the text argument only when it is non-empty, and onCreateView reads it back
 * into content before initView fills the text view.
 */
package com.teldevo.support.fragment;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.TextView;

import com.teldevo.support.R;

/**
 * 加载等待的对话框
 */
public class LoadingFragment extends DialogFragment {

    private String content;

    private View fragLayout;

    public LoadingFragment() {

    }

    public static LoadingFragment newInstance(String content) {
        LoadingFragment loadingFragment = new LoadingFragment();
        Bundle args = new Bundle();
        if (!TextUtils.isEmpty(content)) {
            args.putString("load_content", content);
        }
        loadingFragment.setArguments(args);
        return loadingFragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable
            Bundle savedInstanceState) {
        // The no-title feature has to be requested before the dialog's content is set, so this
        // runs first in onCreateView.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        fragLayout = inflater.inflate(R.layout.dk__fragment_load, container);

        Bundle args = getArguments();
        if (args != null) {
            content = args.getString("load_content");
        }

        initView();
        return fragLayout;
    }

    private void initView() {
        // With no text, the content view keeps whatever text the layout gives it.
        if (!TextUtils.isEmpty(content)) {
            TextView contentView = (TextView) fragLayout.findViewById(R.id.dk__frag_load_content);
            contentView.setText(content);
        }
    }
}
