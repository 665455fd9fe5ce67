/*
 * Takes the purchase parameters the game puts in the launching Intent and picks the first pay
 * strategy that StrategyRegistry can build from a fixed priority list. It then shows a loading
 * dialog and starts payment. The activity is also the strategy's PayCallback, so onPaySuccess or
 * onPayFailure closes the dialog and calls finishWithResult. That method broadcasts the outcome on
 * the SDK package action and finishes. If the Intent is null or no strategy can be created, a
 * failure with no pay type is reported at once.
 */
package com.galnotra.sdk.abroad.activity;

import android.content.Intent;
import android.os.Bundle;

import com.galnotra.sdk.ActionRegistry;
import com.galnotra.sdk.LoadingDialog;
import com.galnotra.sdk.R;
import com.galnotra.sdk.StrategyRegistry;
import com.galnotra.sdk.base.BaseActivity;
import com.galnotra.sdk.base.NotifyLifeCycle;
import com.galnotra.sdk.base.strategy.pay.BasePayStrategy;
import com.galnotra.sdk.common.constant.PayType;
import com.galnotra.sdk.common.util.LogUtils;

import java.util.HashMap;
import java.util.Map;

/**
 * 游戏内支付Activity，用于接收游戏指定支付参数，并启动对应的支付plugin，执行支付流程
 */
@NotifyLifeCycle
public class PayActivity extends BaseActivity implements BasePayStrategy.PayCallback {
    private final String tag = "PayActivity";
    /**
     * Public request code for callers; nothing in this class reads it.
     */
    public static final int PAY_REQUEST_CODE = 0x03e8;//支付请求code
    private BasePayStrategy payStrategy; //支付插件
    /**
     * Only keys present in the Intent are stored. finishWithResult reads pay_value and pay_item_id
     * back, so a missing key gives a price of 0 and a null item_id.
     */
    private final Map<String, String> payParams = new HashMap<String, String>(); //支付参数
    private LoadingDialog loadingDialog;
    /**
     * 支付方式列表,按顺序尝试创建支付插件
     */
    private static final PayType[] payTypes = new PayType[]{
            PayType.TYPE_GOOGLE,
            PayType.TYPE_PLAY_PHONE,
            PayType.TYPE_MY_CARD,
            PayType.TYPE_HUAWEI_ABROAD,
            PayType.TYPE_SAMSUNG
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        setBlankView(true);
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        if (intent != null) {
            // Defaults to 1 when the extra is absent; it reaches the strategy through setItemType
            // before pay() is called.
            int itemType = 1;
            if (intent.hasExtra("pay_item_type")) {
                itemType = intent.getIntExtra("pay_item_type",1);
            }
            if (intent.hasExtra("pay_item_id")) {
                payParams.put("pay_item_id", intent.getStringExtra("pay_item_id"));
            }
            if (intent.hasExtra("pay_value")) {
                // Stored as text because the map holds only strings, e.g. 499 becomes "499";
                // finishWithResult parses it back into an int.
                payParams.put("pay_value", intent.getIntExtra("pay_value", 0) + "");
            }
            if (intent.hasExtra("pay_name")) {
                payParams.put("pay_name", intent.getStringExtra("pay_name"));
            }
            if (intent.hasExtra("context")) {
                payParams.put("context", intent.getStringExtra("context"));
            }
            //使用第一个可用的PayType创建支付插件strategy
            for (PayType type : payTypes) {
                // The activity is passed both as context and as callback, so the strategy's result
                // comes back to onPaySuccess or onPayFailure below.
                payStrategy = StrategyRegistry.createPayStrategy(this,type,this);
                if (payStrategy != null) break;
            }
            if (payStrategy != null) {
                payStrategy.setItemType(itemType);
                // Any earlier dialog is dismissed before the field is replaced, so no dialog is
                // left showing without a reference that could close it.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                }
                loadingDialog = new LoadingDialog(this, true).setMessageRes(R.string.lilith_sdk_abroad_connecting);//启动Loading页面
                loadingDialog.show();
                payStrategy.setInitInfo(payParams).pay(); //启动支付流程
                // Returning here means the failure fallback below runs only when the Intent was
                // null or every pay type failed to produce a strategy.
                return;
            }
        }
        finishWithResult(false, null);


    }

    @Override
    public void onPaySuccess(int i, Map<String, String> map, BasePayStrategy basePayStrategy) {
        LogUtils.d(tag,"Pay success...");
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();//关闭Loading页面
        }
        finishWithResult(true, basePayStrategy);//支付成功，finish并返回游戏
    }

    @Override
    public void onPayFailure(int i, Map<String, String> map, BasePayStrategy basePayStrategy) {
        LogUtils.d(tag,"Pay failed,errCode="+i);
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();//关闭Loading页面
        }
        finishWithResult(false, basePayStrategy);//支付失败，finish并返回游戏
    }

    /**
     * Price is re-parsed from the stored string and falls back to 0 when the value is absent or
     * not a number. pay_type is TYPE_NONE when there is no strategy, otherwise the strategy's own
     * type. The broadcast action is the SDK package name for this context, and the activity
     * finishes right after sending.
     */
    private void finishWithResult(boolean success, BasePayStrategy strategy) {
        int price = 0;
        if (payParams.containsKey("pay_value")) {
            try {
                price = Integer.parseInt(payParams.get("pay_value"));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        Intent intent = new Intent(ActionRegistry.ExtraKeys.getSdkPackageName(this));
        intent.putExtra("type", 5);
        intent.putExtra("success", success);
        intent.putExtra("price", price);
        intent.putExtra("item_id", payParams.get("pay_item_id"));
        intent.putExtra("pay_type", strategy == null ? PayType.TYPE_NONE : strategy.getType());
        sendBroadcast(intent);
        finish();
    }
}
