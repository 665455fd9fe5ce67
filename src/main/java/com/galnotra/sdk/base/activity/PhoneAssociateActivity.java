/*
 * Runs the phone-binding dialog. The user picks a dial code through RegionSelectActivity, types a
 * number, requests an SMS code and submits it through SDK handlers. A cooldown held by the
 * RequestThrottle singleton controls the acquire button. While the cooldown lasts and the activity
 * is not paused, startCountdown posts a CountdownRunnable one second ahead. Text watchers and SDK
 * listeners are separate classes built with this activity, and the static accessors let them reach
 * private views and refresh the buttons. SDK listeners are registered in onResume and removed in
 * onPause.
 */
package com.galnotra.sdk.base.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.galnotra.sdk.AssociateHandler;
import com.galnotra.sdk.AuthCodeTextWatcher;
import com.galnotra.sdk.ButtonClickListener;
import com.galnotra.sdk.CountdownRunnable;
import com.galnotra.sdk.ResourceUtil;
import com.galnotra.sdk.LoginStateListenerImpl;
import com.galnotra.sdk.MapUpdateObserver;
import com.galnotra.sdk.PhoneTextWatcher;
import com.galnotra.sdk.PlayerRecordApi;
import com.galnotra.sdk.ProtocolCheckable;
import com.galnotra.sdk.R;
import com.galnotra.sdk.RangeObserver;
import com.galnotra.sdk.RawConfigTable;
import com.galnotra.sdk.RequestThrottle;
import com.galnotra.sdk.SdkRuntime;
import com.galnotra.sdk.SmsStateListenerImpl;
import com.galnotra.sdk.UserSessionManager;
import com.galnotra.sdk.base.model.User;
import com.galnotra.sdk.common.widget.ContentStateDrawableEditText;
import com.galnotra.sdk.common.widget.ContentStateImageView;

import java.util.Locale;

public class PhoneAssociateActivity extends BaseDialogActivity implements
        View.OnClickListener, CompoundButton.OnCheckedChangeListener {
    private static final int REQUEST_CODE_REGION_SELECT = 1;

    private ContentStateImageView phoneLeftImage;
    private View phoneCodeLayout;
    private TextView phoneCodeText;
    private ContentStateDrawableEditText phoneEditText;
    private ContentStateDrawableEditText authCodeEditText;
    private Button acquireAuthCodeButton;
    private Button submitButton;
    private ProtocolCheckable protocolWidget;

    /**
     * The entry looked up by the name "CN". Its weight is the one dial code that getPhoneNumber
     * sends without a prefix.
     */
    private RawConfigTable.ConfigEntry defaultRegion;
    private int phoneCode;
    /**
     * True while a cooldown is shown. updateAcquireButtonState will not re-enable the button while
     * it is set.
     */
    private boolean authCodeCountingDown = false;

    /**
     * Set in onPause and cleared in onResume. startCountdown does nothing while it is true, so a
     * paused activity posts no further delayed runnable.
     */
    private boolean paused = false;

    public static ContentStateImageView getPhoneLeftImage(PhoneAssociateActivity activity) {
        return activity.phoneLeftImage;
    }

    public static void refreshAcquireButton(PhoneAssociateActivity activity) {
        activity.updateAcquireButtonState();
    }

    public static void refreshSubmitButton(PhoneAssociateActivity activity) {
        activity.updateSubmitButtonState();
    }

    public static ContentStateDrawableEditText getAuthCodeEditText(PhoneAssociateActivity activity) {
        return activity.authCodeEditText;
    }

    public static void refreshCountdown(PhoneAssociateActivity activity) {
        activity.startCountdown();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lilith_sdk_phone_associate_layout);
        setTitleRes(R.string.lilith_sdk_phone_action_title);

        // The protocol layout is chosen by whether the runtime reports a foreign build, then
        // resolved by name. A result of zero leaves the stub uninflated, and protocolWidget is
        // then null.
        ViewStub protocolStub = (ViewStub) findViewById(R.id.protocol_stub);
        int protocolResId = 0;
        if (SdkRuntime.getInstance().isForeign()) {
            protocolResId = getResources().getIdentifier("lilith_sdk_abroad_protocol_container", "layout", getPackageName());
        } else {
            protocolResId = getResources().getIdentifier("lilith_sdk_domestic_protocol_container", "layout", getPackageName());
        }
        if (protocolResId != 0) {
            protocolStub.setLayoutResource(protocolResId);
            protocolStub.inflate();
        }

        phoneLeftImage = (ContentStateImageView) findViewById(R.id.phone_text_left_image);
        phoneCodeLayout = findViewById(R.id.phone_code_layout);
        phoneCodeText = (TextView) findViewById(R.id.phone_code_text);
        phoneEditText = (ContentStateDrawableEditText) findViewById(R.id.phone_text);
        authCodeEditText = (ContentStateDrawableEditText) findViewById(R.id.auth_code_text);
        acquireAuthCodeButton = (Button) findViewById(R.id.acquire_auth_code_btn);
        submitButton = (Button) findViewById(R.id.submit_btn);
        protocolWidget = (ProtocolCheckable) findViewById(R.id.protocol_widget);
        // protocolWidget is null when the protocol layout is not packaged.
        if (protocolWidget != null) {
            protocolWidget.setProtocolActivityScale(1.21f);
        }

        phoneEditText.addTextChangedListener(phoneTextWatcher);
        authCodeEditText.addTextChangedListener(authCodeTextWatcher);
        acquireAuthCodeButton.setOnClickListener(new ButtonClickListener(this));
        phoneCodeLayout.setOnClickListener(new ButtonClickListener(this));
        submitButton.setOnClickListener(new ButtonClickListener(this));
        if (protocolWidget != null) {
            protocolWidget.setOnCheckedChangeListener(this);
        }

        // The user's region picks the starting dial code. With no user, or no entry for the user's
        // region, the CN entry is used instead. If that entry is also missing, phoneCode stays
        // zero and the label keeps its layout text.
        UserSessionManager sessionManager = (UserSessionManager) SdkRuntime.getInstance().getManager(0);
        User user = sessionManager.getUser();
        RawConfigTable configTable = RawConfigTable.loadResource(this, R.raw.lilith_sdk_phone_code_list);
        defaultRegion = configTable.findByName("CN");
        RawConfigTable.ConfigEntry region = null;
        if (user != null) { // 有用户则获取地区
            region = configTable.findByName(user.userInfo.getUserRegion());
        }
        if (region == null) { // 没有用户或获取不到地区，则使用默认
            region = defaultRegion;
        }
        if (region != null) {
            setPhoneCode(region.weight);
        }

        // Resets the flag, then resumes any cooldown still left on the shared throttle from an
        // earlier request.
        authCodeCountingDown = false;
        startCountdown();
        updateAcquireButtonState();
        updateSubmitButtonState();
    }

    @Override
    public void onClick(View v) {
        if (v == phoneCodeLayout) {
            Intent intent = new Intent(this, RegionSelectActivity.class);
            startActivityForResult(intent, REQUEST_CODE_REGION_SELECT);
        } else if (v == acquireAuthCodeButton) { // 获取验证码
            // Records the number and asks the throttle to start a cooldown. startCountdown then
            // reads the remaining time to disable the button and relabel it.
            PlayerRecordApi playerRecordApi = (PlayerRecordApi) SdkRuntime.getInstance().getHandler(3);
            playerRecordApi.bindRecord(getPhoneNumber());

            RequestThrottle.getInstance().tryAcquire();
            startCountdown();
        } else if (v == submitButton) { // 提交绑定
            AssociateHandler associateHandler = (AssociateHandler) SdkRuntime.getInstance().getHandler(5);
            associateHandler.submitAssociateCode(getPhoneNumber(), authCodeEditText.getText().toString());
        }
    }

    /**
     * Adds the dial code as a prefix unless it is the default region's code. For example, code 44
     * and text 7700 give "44-7700", while the default code gives the bare text. Locale.US keeps
     * the digits ASCII.
     */
    private String getPhoneNumber() {
        if (defaultRegion == null || defaultRegion.weight != phoneCode) {
            return String.format(Locale.US, "%d-%s", phoneCode, phoneEditText.getText().toString());
        } else {
            return phoneEditText.getText().toString();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        updateSubmitButtonState();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CODE_REGION_SELECT && resultCode == RESULT_OK) {
            if (data != null && data.hasExtra(RegionSelectActivity.EXTRA_PHONE_CODE_RESULT)) {
                // Keeps the current code if the extra does not hold an int.
                setPhoneCode(data.getIntExtra(RegionSelectActivity.EXTRA_PHONE_CODE_RESULT, this.phoneCode));
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        paused = false;
        // paused is cleared first because startCountdown returns early while it is set. This
        // restarts a countdown that stopped ticking during the pause.
        startCountdown();

        SdkRuntime.getInstance().addEventListener(smsStateListener, 0);
        SdkRuntime.getInstance().addEventListener(loginStateListener, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        paused = true;

        SdkRuntime.getInstance().removeEventListener(smsStateListener);
        SdkRuntime.getInstance().removeEventListener(loginStateListener);
    }

    /**
     * 输入框文字内容变化监听
     */
    private final TextWatcher phoneTextWatcher = new PhoneTextWatcher(this);
    private final TextWatcher authCodeTextWatcher = new AuthCodeTextWatcher(this);

    /**
     * 短信请求监听
     */
    private final RangeObserver smsStateListener = new SmsStateListenerImpl(this);

    /**
     * 登录状态监听
     */
    private final MapUpdateObserver loginStateListener = new LoginStateListenerImpl(this);

    /**
     * A digits-only number enables the button only when no countdown is running, and any other
     * text disables it. The isEnabled checks skip redundant setEnabled calls.
     */
    private void updateAcquireButtonState() {
        if (ResourceUtil.isDigits(phoneEditText.getText())) {
            if (!authCodeCountingDown && !acquireAuthCodeButton.isEnabled()) {
                acquireAuthCodeButton.setEnabled(true);
            }
        } else {
            if (acquireAuthCodeButton.isEnabled()) {
                acquireAuthCodeButton.setEnabled(false);
            }
        }
    }

    private void updateSubmitButtonState() {
        // Enabled only when the phone text is all digits, the code is six digits and the protocol
        // box, if present, is checked.
        if (ResourceUtil.isDigits(phoneEditText.getText()) &&
            ResourceUtil.isSixDigitCode(authCodeEditText.getText()) &&
            (protocolWidget == null || protocolWidget.getChecked()))
        {
            if (!submitButton.isEnabled()) {
                submitButton.setEnabled(true);
            }
        } else {
            if (submitButton.isEnabled()) {
                submitButton.setEnabled(false);
            }
        }
    }

    /**
     * Stores the code that getPhoneNumber uses and shows it with a plus sign, so 86 is shown as
     * "+86".
     */
    private void setPhoneCode(int phoneCode) {
        this.phoneCode = phoneCode;
        phoneCodeText.setText(String.format(Locale.US, "+%d", this.phoneCode));
    }

    /**
     * Turns the remaining cooldown into whole seconds by integer division, so 4500 ms shows 4 and
     * anything under 1000 ms counts as finished and restores the acquire label. Otherwise it
     * disables the button, shows the seconds left and posts a CountdownRunnable on the main looper
     * one second later.
     */
    private void startCountdown() {
        if (paused) {
            return;
        }

        long remaining = RequestThrottle.getInstance().getRemainingCooldown() / 1000L;
        if (remaining <= 0L) { // 当前可点击
            authCodeCountingDown = false;
            acquireAuthCodeButton.setText(R.string.lilith_sdk_phone_action_btn_acquire_auth_code);
            updateAcquireButtonState();
        } else {
            authCodeCountingDown = true;
            acquireAuthCodeButton.setEnabled(false);
            acquireAuthCodeButton.setText(getString(R.string.lilith_sdk_phone_action_btn_acquire_auth_code_disabled, String.valueOf(remaining)));

            Handler handler = new Handler(Looper.getMainLooper());
            handler.postDelayed(new CountdownRunnable(this), 1000L);
        }
    }
}
