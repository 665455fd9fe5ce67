/*
 * Opens the SDK's private shared-preferences file, always under the same fixed name.
 */
package sh.lilith.lilithchat.common.notify;

import android.content.Context;
import android.content.SharedPreferences;

public class SdkPreferences {

    public static SharedPreferences getPreferences(Context context) {
        return context.getSharedPreferences("lilithchat_sdk.prefs", Context.MODE_PRIVATE);
    }
}
