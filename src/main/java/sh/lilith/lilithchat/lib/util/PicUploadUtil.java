/*
 * Posts a picture's URL and MD5 to the server as JSON and reports the verdict through
 * UploadCallback.
 */
package sh.lilith.lilithchat.lib.util;

import android.support.annotation.NonNull;

import org.json.JSONException;
import org.json.JSONObject;

import sh.lilith.lilithchat.common.cache.HttpTransport;
import sh.lilith.lilithchat.common.cache.ResponseCallback;
import sh.lilith.lilithchat.common.notify.ToastHelper;

public class PicUploadUtil {

    public static void checkUploadedPic(@NonNull String url, @NonNull String md5, @NonNull final UploadCallback callback) {
        JSONObject data = new JSONObject();
        try {
            data.put("url", url);
            data.put("md5", md5);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        HttpTransport.postPacket("/whmp/misc.checkUploadPic", data.toString(), new ResponseCallback() {
            @Override
            public void onResult(JSONObject result, int errcode, String msg) {
                // Error code 500 shows the server's message as a toast and passes true; any other
                // code passes false.
                if (errcode == 500) {
                    ToastHelper.showToast(msg);
                    callback.onResult(true);
                } else {
                    callback.onResult(false);
                }
            }
        });
    }

    public interface UploadCallback {
        void onResult(boolean pass);
    }
}
