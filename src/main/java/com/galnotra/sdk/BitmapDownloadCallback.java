/*
 * Turns the reply to a QR code request into a saved image and reports the outcome through
 * SdkRuntime.sendQrCodeResult. Success reports true with the saved file path; the failure branches
 * report false with an empty string, including JSON parse errors and network errors. The string
 * arriving in the url parameter is parsed as the JSON reply.
 */
package com.galnotra.sdk;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;

import com.galnotra.sdk.common.util.LogUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class BitmapDownloadCallback implements HttpRequestEngine.ResponseCallback {

    final SdkRuntime owner;
    /**
     * width and height are passed unchanged to QrCodeGenerator as the size of the QR bitmap.
     */
    final int width;
    final int height;

    BitmapDownloadCallback(SdkRuntime arg, int w, int h) {
        owner = arg;
        width = w;
        height = h;
    }

    @Override
    public void onSuccess(int method, String url, Bundle params) {
        try {
            JSONObject object = new JSONObject(url);
            String code = (String) object.opt("msg");
            // Example: {"msg":"success","data":["abc"]} encodes "abc" into a width by height QR
            // bitmap; any other msg, or a missing or empty data array, reports failure.
            if ("success".equals(code)) {
                JSONArray array = object.optJSONArray("data");
                boolean datavalid = true;
                if (array == null || array.length() < 1) {
                    datavalid = false;
                }
                if (datavalid) {
                    String qrcode = array.getString(0);
                    Bitmap bitmap = QrCodeGenerator.createQrCode(qrcode, width, height);
                    String path = BitmapFileSaver.saveBitmap(owner.getContext(), bitmap);
                    // An empty path from BitmapFileSaver is treated as a failed save.
                    if (!TextUtils.isEmpty(path)) {
                        owner.sendQrCodeResult(true, path);
                    } else {
                        LogUtils.d("SDKRuntime", "save bitmap to inside path fail");
                        owner.sendQrCodeResult(false, "");
                    }
                } else {
                    LogUtils.d("SDKRuntime", "data array is null " + url);
                    owner.sendQrCodeResult(false, "");
                }
            } else {
                LogUtils.d("SDKRuntime", "server not success " + url);
                owner.sendQrCodeResult(false, "");
            }
        } catch (JSONException e) {
            e.printStackTrace();
            LogUtils.d("SDKRuntime", "parse Json for gm" + e.getMessage() + "  " + url);
            owner.sendQrCodeResult(false, "");
        }
    }

    @Override
    public void onError(int method, Exception e, Bundle params) {
        LogUtils.d("SDKRuntime", "server fail ");
        owner.sendQrCodeResult(false, "");
    }
}
