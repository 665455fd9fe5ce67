/*
 * Shows a short consent prompt whose terms and privacy phrases are clickable, with either one
 * confirm button or a confirm/cancel pair. initConfig resolves orientation, style, callback mode
 * and the two URLs. The URLs come from config, are checked against a locale path pattern,
 * rewritten for the current locale and replaced with fixed links in partner edition. initViews
 * then builds the text and buttons. The link click listener classes read URLs, labels and
 * orientation through the static getters. In dual-button style the choice is either broadcast on
 * the SDK package action, or, with callbacks off, cancel opens a warning dialog.
 */
package com.galnotra.sdk.abroad.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.ProtocolV2AgreementClickListener;
import com.galnotra.sdk.ProtocolV2PolicyClickListener;
import com.galnotra.sdk.ProtocolV2DismissListener;
import com.galnotra.sdk.ProtocolV2ExitClickListener;
import com.galnotra.sdk.R;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.common.util.AppUtils;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.Locale;
import java.util.regex.Pattern;

/**
 * 协议展示页.
 */
public class ProtocolV2Activity extends BaseActivity implements View.OnClickListener {

    public static final int STYLE_SINGLE_BUTTON = 1;//展示一个按钮
    public static final int STYLE_DUAL_BUTTON = 2;  //展示两个按钮
    public static final String PROTOCOL_STYLE_KEY = "protocol_style"; //启动Activity配置项：展示风格
    /**
     * When true, the default, dual-button choices are broadcast and cancel finishes at once. When
     * false, cancel shows the warning dialog and confirm only finishes.
     */
    public static final String PROTOCOL_USE_CALLBACK_KEY = "protocol_use_callback";//启动Activity配置项：是否使用回调

    //UI组件
    private LinearLayout btnGroup1;
    private LinearLayout btnGroup2;

    private Button btnGroup1Confirm;
    private ImageView logoView;
    private TextView contentView;
    //btnGroup2包含以下两组件
    private Button btnGroup2Cancel;
    private Button btnGroup2Confirm;
    //Config,settings
    private String termsLabel;
    private String policyLabel;
    /**
     * 1 for portrait, 0 for landscape, -1 for anything else; link listeners read it through
     * getOrientation.
     */
    private int orientation;
    private String termsUrl;
    private String privacyUrl;
    private int style = STYLE_SINGLE_BUTTON;
    private boolean useCallback = true;
    private static final String DEFAULT_TERMS_URL = "https://www.game-publisher.example/en/termofservice.html";//协议默认链接
    private static final String DEFAULT_PRIVACY_URL = "https://www.game-publisher.example/en/privacy.html";//隐私默认链接
    /**
     * Matches a slash, exactly two word characters and a slash, e.g. "/en/". replaceAll below
     * rewrites every such segment in the URL, not just the first.
     */
    private static final String LOCALE_PATH_REGEX=  "/\\w{2}/";//根据语言替换url中的部分
    /**
     * Used as a full match, so a URL passes only if it contains at least one such two-letter
     * segment somewhere in it.
     */
    private static final String URL_PATH_PATTERN=  ".*("+ LOCALE_PATH_REGEX +").*";

    //Dialog
    private AlertDialog warningDialog;  //警告信息框

    /**
     * Static getters expose the resolved config to the span click listeners, which hold only a
     * reference to this activity.
     */
    public static String getTermsUrl(ProtocolV2Activity activity) {
        return activity.termsUrl;
    }

    public static String getTermsLabel(ProtocolV2Activity activity) {
        return activity.termsLabel;
    }

    public static int getOrientation(ProtocolV2Activity activity) {
        return activity.orientation;
    }

    public static String getPrivacyUrl(ProtocolV2Activity activity) {
        return activity.privacyUrl;
    }

    public static String getPolicyLabel(ProtocolV2Activity activity) {
        return activity.policyLabel;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The layout is chosen once at creation; any non-portrait value, including undefined, gets
        // the landscape layout.
        int con = getResources().getConfiguration().orientation;
        if (con == Configuration.ORIENTATION_PORTRAIT) {
            setContentView(R.layout.lilith_sdk_abroad_activity_protocol_v2);
        } else {
            setContentView(R.layout.lilith_sdk_abroad_activity_protocol_v2_land);
        }

        initConfig();
        // initConfig must run first because initViews reads style to decide which button group to
        // show.
        initViews();

    }

    private void initConfig() {
        Configuration c = getResources().getConfiguration();
        if (c.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientation = 1;
        } else if (c.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientation = 0;
        } else {
            orientation = -1;
        }

        Intent intent = getIntent();
        // Without these extras, style stays single-button and callbacks stay on.
        if (intent.hasExtra(PROTOCOL_STYLE_KEY)) {
            style = intent.getIntExtra(PROTOCOL_STYLE_KEY, STYLE_SINGLE_BUTTON);
        }
        if (intent.hasExtra(PROTOCOL_USE_CALLBACK_KEY)) {
            useCallback = intent.getBooleanExtra(PROTOCOL_USE_CALLBACK_KEY, true);
        }

        termsUrl =AppUtils.getConfigValue(this,"lilith_sdk_protocol_terms_url",DEFAULT_TERMS_URL);
        privacyUrl =AppUtils.getConfigValue(this,"lilith_sdk_protocol_private_url",DEFAULT_PRIVACY_URL);

        // A configured URL with no two-letter path segment could not be localized below, so it is
        // dropped in favor of the default.
        if(!Pattern.matches(URL_PATH_PATTERN,termsUrl)){
            LogUtils.w("ProtocolV2"," config custom url ,protocolTermUrl -->" + termsUrl + " cant matches REGEXSTR ," +
                    "can use dealutUrl ,defalutTermsUrl-->"+DEFAULT_TERMS_URL);
            termsUrl =DEFAULT_TERMS_URL;
        }
        if(!Pattern.matches(URL_PATH_PATTERN,privacyUrl)){
            LogUtils.w("ProtocolV2"," config custom url ,protocolPolicyUrl -->" + privacyUrl + " cant matches REGEXSTR ," +
                    "can use dealutUrl ,defalutPrivateUrl-->"+DEFAULT_PRIVACY_URL);
            privacyUrl =DEFAULT_PRIVACY_URL;
        }

        //根据语言修改链接地址中的语言部分
        if(currentLocale!= null ) {
            // Simplified Chinese needs language zh with a country equal to Locale.CHINESE's or to
            // CN. This branch is checked first, so zh_CN becomes "/cn/" while zh_TW falls through
            // to the Taiwan branch.
            if (currentLocale.getLanguage().equals(Locale.CHINESE.getLanguage())
                    && (currentLocale.getCountry().equals(Locale.CHINESE.getCountry())||currentLocale.getCountry().equals(Locale.CHINA.getCountry()))) {
                termsUrl = termsUrl.replaceAll(LOCALE_PATH_REGEX,"/cn/");
                privacyUrl = privacyUrl.replaceAll(LOCALE_PATH_REGEX,"/cn/");
            } else if (currentLocale.getLanguage().equals(Locale.TAIWAN.getLanguage())
                    && currentLocale.getCountry().equals(Locale.TAIWAN.getCountry())) {
                termsUrl = termsUrl.replaceAll(LOCALE_PATH_REGEX,"/tw/");
                privacyUrl = privacyUrl.replaceAll(LOCALE_PATH_REGEX,"/tw/");

            } else if (currentLocale.getLanguage().equals(Locale.KOREA.getLanguage())){
                termsUrl = termsUrl.replaceAll(LOCALE_PATH_REGEX,"/kr/");
                privacyUrl = privacyUrl.replaceAll(LOCALE_PATH_REGEX,"/kr/");
            }else{
                termsUrl = termsUrl.replaceAll(LOCALE_PATH_REGEX,"/"+ currentLocale.getLanguage()+"/");
                privacyUrl = privacyUrl.replaceAll(LOCALE_PATH_REGEX,"/"+ currentLocale.getLanguage()+"/");
            }

        }

        //合作方版本使用固定链接
        if(SdkRuntime.getInstance().isPartnerEdition()){
            termsUrl = "https://www.partner-publisher.example/termofservice.html";
            privacyUrl = "https://www.partner-publisher.example/privacy";
        }

        // Same strings as the clickable phrases in initViews, kept for the link listeners through
        // the getters.
        termsLabel =getResources().getString(R.string.lilith_sdk_abroad_protocol_terms);
        policyLabel = getResources().getString(R.string.lilith_sdk_abroad_protocol_policy);

    }

    private void initViews() {
        btnGroup1 = (LinearLayout) findViewById(R.id.ll_abroad_protocol_btn_group1);
        btnGroup2 = (LinearLayout) findViewById(R.id.ll_abroad_protocol_btn_group2);
        btnGroup1Confirm = (Button) findViewById(R.id.btn_abroad_protocol_g1_confirm);
        btnGroup2Cancel = (Button) findViewById(R.id.btn_abroad_protocol_g2_cancel);
        btnGroup2Confirm = (Button) findViewById(R.id.btn_abroad_protocol_g2_confirm);
        logoView = (ImageView) findViewById(R.id.iv_abroad_protocol_logo);
        contentView = (TextView) findViewById(R.id.tv_abroad_protocol_content);

        // The prompt is the intro text followed directly by the terms and policy phrases, each in
        // its own SpannableString so a tap resolves to that phrase's listener.
        String intro = getResources().getString(R.string.lilith_sdk_abroad_protocol_tips);
        String terms = getResources().getString(R.string.lilith_sdk_abroad_protocol_terms);
        String policy = getResources().getString(R.string.lilith_sdk_abroad_protocol_policy);



        contentView.setText(intro);
        ForegroundColorSpan foreTerms = new ForegroundColorSpan(Color.parseColor("#007AFF"));
        ForegroundColorSpan forePolicy = new ForegroundColorSpan(Color.parseColor("#007AFF"));
        SpannableString termsSpannableString = new SpannableString(terms);
        // Click span and color span each cover the whole phrase; SPAN_EXCLUSIVE_EXCLUSIVE keeps
        // them from growing over text inserted at their edges.
        termsSpannableString.setSpan(new ProtocolV2AgreementClickListener(this), 0, termsSpannableString.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        termsSpannableString.setSpan(foreTerms, 0, termsSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        SpannableString policySpannableString = new SpannableString(policy);
        policySpannableString.setSpan(new ProtocolV2PolicyClickListener(this), 0, policySpannableString.length(), Spanned
                .SPAN_EXCLUSIVE_EXCLUSIVE);
        policySpannableString.setSpan(forePolicy, 0, policySpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        contentView.append(termsSpannableString);
        contentView.append(policySpannableString);
        // Without LinkMovementMethod the TextView would not route taps to the clickable spans.
        contentView.setMovementMethod(LinkMovementMethod.getInstance());
        btnGroup1Confirm.setOnClickListener(this);
        btnGroup2Cancel.setOnClickListener(this);
        btnGroup2Confirm.setOnClickListener(this);

        // Any other style value leaves both groups at their layout's default visibility.
        if (style == STYLE_SINGLE_BUTTON) {
            btnGroup2.setVisibility(View.GONE);
            btnGroup1.setVisibility(View.VISIBLE);
        } else if (style == STYLE_DUAL_BUTTON) {
            btnGroup1.setVisibility(View.GONE);
            btnGroup2.setVisibility(View.VISIBLE);
        }

        // Hiding takes precedence over the partner logo; INVISIBLE keeps the logo's space in the
        // layout.
        if (SdkRuntime.getInstance().isHideLogo()) {
            logoView.setVisibility(View.INVISIBLE);
        } else if (SdkRuntime.getInstance().isPartnerEdition()) {
            logoView.setImageResource(R.drawable.lilith_sdk_abroad_logo_ori);
        }

    }

    @Override
    public void onClick(View view) {
        // The single-button confirm always finishes with OK and sends no broadcast, whatever
        // useCallback is.
        if (view == btnGroup1Confirm) {
            finishWithOk();
        } else if (view == btnGroup2Cancel) {
            // The broadcast goes out before RESULT_CANCELED is set, so both broadcast receivers
            // and the activity's caller learn of the refusal.
            if (useCallback) {
                sendCancelBroadcast();
                setResult(Activity.RESULT_CANCELED);
                finish();
            } else {
                showWarningDialog();
            }
        } else if (view == btnGroup2Confirm) {
            // Confirm broadcasts only in callback mode, but finishes with OK either way.
            if (useCallback) {
                sendConfirmBroadcast();
            }
            finishWithOk();
        }
    }

    private void finishWithOk() {
        setResult(Activity.RESULT_OK);
        finish();
    }

    /**
     * Carries only the type extra; receivers tell confirm (30) from cancel (29) by that value.
     */
    private void sendConfirmBroadcast() {
        Log.e("aaa", "sendUserConfirmBroadcast");
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(this));
        intent.putExtra("type", 30);
        sendBroadcast(intent);
    }

    private void sendCancelBroadcast() {
        Log.e("aaa", "sendUserCancleBroadcast");
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(this));
        intent.putExtra("type", 29);
        sendBroadcast(intent);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back is swallowed in any style other than single-button, so the user must choose a
        // button; single-button style keeps default back handling.
        if (keyCode == KeyEvent.KEYCODE_BACK && style != STYLE_SINGLE_BUTTON) {
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    //warning窗口是否展示
    private boolean isDialogShowing() {
        return warningDialog != null && warningDialog.isShowing();
    }

    private void showWarningDialog() {
        // Keeps repeated cancel taps from stacking dialogs.
        if (isDialogShowing()) {
            return;
        }
        warningDialog = ResourceUtil.createAlertDialogBuilder(this)
                .setCancelable(false) //对话框不可被取消
                .setMessage(R.string.lilith_sdk_abroad_protocol_warning)
                .setPositiveButton(R.string.lilith_sdk_abroad_common_return, new ProtocolV2DismissListener(this))
                .setNegativeButton(R.string.lilith_sdk_abroad_common_exit, new ProtocolV2ExitClickListener(this))
                .create();
        // Non-cancelable and ignoring outside touches, so only the Return or Exit button closes
        // it.
        warningDialog.setCanceledOnTouchOutside(false);
        ResourceUtil.addShowListener(warningDialog, null);
        warningDialog.show();
    }

}
