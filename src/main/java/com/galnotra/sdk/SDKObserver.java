/*
 * Turns numbered SDK events delivered to onUpdate into typed hook calls: each event id selects a
 * hook, and the data array is cast to the types that hook takes. Every hook has an empty body or
 * returns false, so a subclass overrides only the events it needs, and ids not listed are ignored.
 * Nothing checks the payloads: a data array whose elements or length do not match its event throws
 * when cast or indexed.
 */
package com.galnotra.sdk;

import com.galnotra.sdk.common.constant.LoginType;
import com.galnotra.sdk.common.constant.PayType;

public abstract class SDKObserver extends BaseObserver {

    /**
     * 登录成功回调
     */
    protected void onLoginFinish(long uid, String sessionId, LoginType loginType) {
    }

    protected void onLoginFailed(LoginType loginType, int errorCode) {
    }

    protected void onIdentified() {
    }

    protected void onPayFinish(boolean succ, int payResultType, String errorMsg, PayType payType) {
    }

    @Override
    public void onUpdate(int EventId, Object[] data) {

        // Simple payloads by id: 7 region string, 14 launch URL, 17 mobile, 11 voucher count, 15
        // account and label, 25 success flag and QR code, 21 verification flag.
        switch (EventId) {
            case 7: {
                String region = (String) data[0];
                onRegionNotified(region);
                break;
            }

            // A payload starting with Boolean false is a failure, with data[1] the login type and
            // data[2] the error code; any other payload must start with a Long uid, followed by
            // session id, login type and an extra string, and both onLoginFinish overloads then
            // run, the three-argument one first, before the state change.
            case 3: {
                if (data[0] instanceof Boolean && !(Boolean) data[0]) {
                    onLoginFailed((LoginType) data[1], (Integer) data[2]);
                    onLoginStateChanged(true, true, (Integer) data[2], null);
                } else {
                    onLoginFinish(((Long) data[0]).longValue(), (String) data[1], (LoginType) data[2]);
                    onLoginFinish(((Long) data[0]).longValue(), (String) data[1], (LoginType) data[2], (String) data[3]);
                    onLoginStateChanged(true, false, 0, null);
                }
                break;
            }

            // Ids 23 and 29 both open the protocol view with forceProtocol false; id 30 opens it
            // with true.
            case 23: {
                userDoInProtocolView(false);
                break;
            }

            case 30: {
                userDoInProtocolView(true);
                break;
            }

            case 8: {
                onIdentified();
                break;
            }

            // data holds the success flag, code, message and PayType. onPayOK, whose result is
            // ignored here, runs only on success and receives the code and message as its first
            // two arguments plus a PayResult built from the same values.
            case 5: {

                boolean payResult = (Boolean) data[0];
                int payErrCode = (Integer) data[1];
                String errorMessage = (String) data[2];
                PayType payType = (PayType) data[3];
                onPayFinish(payResult, payErrCode, errorMessage, payType);
                if (payResult) {
                    onPayOK(payErrCode, errorMessage, new PayResult(payErrCode, errorMessage, payType));
                }
                break;
            }
            case 29: {
                userDoInProtocolView(false);
                break;
            }
            case 24: {
                userForbidden();
                break;
            }
            case 4: {
                // Bind result: success flag, Long uid, token string and login type.
                onBindFinish((Boolean) data[0], (Long) data[1], (String) data[2], (LoginType) data[3]);
                break;
            }
            case 14: {
                onLaunchUrlUpdated((String) data[0]);
                break;
            }
            case 9: {
                onUserForgetAccount();
                break;
            }
            case 17: {
                onMobileAssociated((String) data[0]);
                break;
            }
            case 11: {
                onVoucherUpdated((Integer) data[0]);
                break;
            }
            case 15: {
                onAliAccountUpdated((String) data[0], (String) data[1]);
                break;
            }
            case 12: {
                // Boolean false means the Google Games connection failed, with data[1] an int and
                // data[2] a message; any other first element must still be a Boolean, which is
                // passed to the success hook.
                if (data[0] instanceof Boolean && !(Boolean) data[0]) {
                    onGoogleGamesConnectFailed((Boolean) data[0], (Integer) data[1], (String) data[2]);
                } else {
                    onGoogleGameConnectSucceed((Boolean) data[0]);
                }
                break;
            }
            case 21: {
                onGeeTestVarified((Boolean) data[0]);
                break;
            }
            case 16: {
                onMaint();
                break;
            }
            case 25: {
                generateQRCodeCall((Boolean) data[0], (String) data[1]);
                break;
            }
            // data holds the earning subtype plus today's amount and the total as Longs; subtype 3
            // goes to onEarningReset, 1 to onEarningHalfed and 2 to onEarningCleared, and any
            // other subtype is dropped.
            case 10: {
                int earningType = (Integer) data[0];
                long earingToday = (Long) data[1];
                long earningSum = (Long) data[2];
                switch (earningType) {
                    case 3:
                        onEarningReset(earingToday, earningSum);
                        break;
                    case 1:
                        onEarningHalfed(earingToday, earningSum);
                        break;
                    case 2:
                        onEarningCleared(earingToday, earningSum);
                        break;
                    default:
                        break;
                }
                break;
            }
            // Any other id is ignored.
            default:
                break;
        }

    }

    protected void onRegionNotified(String region) {

    }

    protected void userDoInProtocolView(boolean forceProtocol) {

    }

    protected void userForbidden() {
    }

    protected void onBindFinish(boolean isSuc, long appUid, String appToken, LoginType loginType) {
    }

    protected void onLaunchUrlUpdated(String url) {
    }

    protected void onUserForgetAccount() {
    }

    protected void onMobileAssociated(String mobile) {
    }

    protected void onVoucherUpdated(int voucher) {
    }

    protected void onAliAccountUpdated(String aliAccount, String aliAccountLabel) {
    }

    protected void onGeeTestVarified(boolean isVarified) {
    }

    protected void onLoginFinish(long uid, String sessionId, LoginType loginType, String extra) {
    }

    protected void onGoogleGameConnectSucceed(boolean isSucceed) {
    }

    protected void onGoogleGamesConnectFailed(boolean error, int granted, String message) {
    }

    protected void onMaint() {

    }

    protected void generateQRCodeCall(boolean isSuccess, String qrCode) {
    }

    /**
     * Hooks of the web bridge and the UI-less edition; login state changes follow event 3 (a
     * failed login counts as cancelled), onPayOK follows a successful event 5.
     */
    public void onUIClose() {
    }

    public void onReceiveNotification(int count) {
    }

    public void onLoginStateChanged(boolean isLogin, boolean isCancel, int errorCode, String errorMsg) {
    }

    /**
     * The defaults return false; onUpdate calls this after a successful pay event and discards the
     * return value.
     */
    public boolean onPayOK(int price, String itemId, PayResult payResult) {
        return false;
    }

    public boolean onPayCancel(int code) {
        return false;
    }

    public boolean onPayFailed(int code, int errorCode, String errorMsg) {
        return false;
    }

    public boolean onSmsPayOK(String orderId, String itemId, String message) {
        return false;
    }

    /**
     * These deprecated earning hooks are still reached from event 10.
     */
    @Deprecated
    protected void onEarningReset(long earingToday, long earningSum) {
    }

    @Deprecated
    protected void onEarningHalfed(long earingToday, long earningSum) {
    }

    @Deprecated
    protected void onEarningCleared(long earingToday, long earningSum) {
    }
}
