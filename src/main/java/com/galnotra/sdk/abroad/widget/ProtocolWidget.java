/*
 * A row with a checkbox and a tappable protocol link, offered to login screens through the
 * ProtocolCheckable interface. The checked state and its listener live entirely on the inflated
 * CheckBox. The link text carries a ProtocolLinkSpan that opens ProtocolActivity for a result, so
 * the hosting Activity receives it in onActivityResult under PROTOCOL_REQUEST_CODE.
 */
package com.galnotra.sdk.abroad.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.R;
import com.galnotra.sdk.SpanStringBuilder;
import com.galnotra.sdk.ProtocolCheckable;
import com.galnotra.sdk.abroad.activity.ProtocolActivity;

/**
 * 功能描述 ： 协议Widget
 */

public class ProtocolWidget extends LinearLayout implements ProtocolCheckable {

    /**
     * Request code used when starting ProtocolActivity; the host Activity has to compare against
     * it to recognise the returning result.
     */
    public static final int PROTOCOL_REQUEST_CODE = 100;
    private TextView protocolText;
    private CheckBox checkBox;

    public ProtocolWidget(Context context) {
        super(context);
        initView(context);
    }

    public ProtocolWidget(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    private void initView(Context context) {
        // Inflates with this as root, so the layout's views become children here and the
        // findViewById lookups below depend on its ids.
        LayoutInflater.from(context).inflate(R.layout.lilith_sdk_abroad_widget_protocol, this);
        checkBox = (CheckBox) findViewById(R.id.check_protocol);
        protocolText = (TextView) findViewById(R.id.text_protocol);
        SpanStringBuilder builder = new SpanStringBuilder();
        builder.appendWithSpan(getContext().getString(R.string.lilith_sdk_abroad_widget_protocol_span), new ProtocolLinkSpan(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        protocolText.setText(builder, TextView.BufferType.SPANNABLE);
        // Without LinkMovementMethod the TextView would not forward touches to the ClickableSpan,
        // and the link would not react.
        protocolText.setMovementMethod(LinkMovementMethod.getInstance());
    }

    @Override
    public void setChecked(boolean check) {
        checkBox.setChecked(check);
    }

    @Override
    public boolean getChecked() {
        return checkBox.isChecked();
    }

    @Override
    public void setOnCheckedChangeListener(CompoundButton.OnCheckedChangeListener listener) {
        checkBox.setOnCheckedChangeListener(listener);
    }

    @Override
    public void setProtocolActivityScale(float scale) {
    }

    class ProtocolLinkSpan extends ClickableSpan {

        @Override
        public void onClick(View widget) {
            Context context = getContext();
            // Only an Activity can start another for a result; any other context, such as an
            // application context, makes the click do nothing.
            if (context instanceof Activity) {
                Activity activity = (Activity) context;
                Intent intent = new Intent(activity, ProtocolActivity.class);
                intent.putExtra("protocol_style", 0);
                activity.startActivityForResult(intent, PROTOCOL_REQUEST_CODE);
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            // Overrides the default link colour with the fixed blue resource.
            ds.setColor(getContext().getResources().getColor(R.color.lilith_sdk_font_content_blue));
            ds.setUnderlineText(false); // 去除下划线
        }
    }
}
