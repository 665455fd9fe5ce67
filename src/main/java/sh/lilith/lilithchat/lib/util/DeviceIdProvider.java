/*
 * Wraps the ANDROID_ID secure setting, read through the context's ContentResolver, in an Info
 * object whose only field is that id.
 */
package sh.lilith.lilithchat.lib.util;

import android.content.Context;
import android.provider.Settings;

/** The device's id: the Android id of this app's user on the device. */
public final class DeviceIdProvider {
    public static final class Info {
        private final String id;

        Info(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }
    }

    private DeviceIdProvider() {
    }

    public static Info getInfo(Context context) {
        // Reads the setting again on every call; nothing is cached.
        return new Info(Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID));
    }
}
