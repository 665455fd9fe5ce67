/*
 * Checks how NetworkUtils classifies the active network. Each case installs a network info in the
 * shadow connectivity manager and asks for the type again.
 */
package sh.lilith.lilithchat.common.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    /**
     * Builds a network info whose state and detailed state both follow connected, sets it as the
     * active one, and returns what getNetworkType reports for it.
     */
    private static NetworkType typeOf(int type, int subtype, boolean connected) {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo.State state = connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED;
        NetworkInfo.DetailedState detailed = connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED;
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(detailed, type, subtype, connected, state));
        return NetworkUtils.getNetworkType(context, true);
    }

    @Test
    public void connectedNetworksGetTheirKind() {
        assertEquals(NetworkType.UNAVAILABLE, typeOf(ConnectivityManager.TYPE_WIFI, 0, false));
        assertEquals(NetworkType.NET_4G, typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_LTE, true));
        // A connected ethernet network is reported as unavailable, just like a disconnected one.
        assertEquals(NetworkType.UNAVAILABLE, typeOf(ConnectivityManager.TYPE_ETHERNET, 0, true));
        // A mobile network with an unknown subtype falls to NET_2G.
        assertEquals(NetworkType.NET_2G, typeOf(ConnectivityManager.TYPE_MOBILE, TelephonyManager.NETWORK_TYPE_UNKNOWN, true));
        // the last type stays cached for the chat's requests: leave it connected
        assertEquals(NetworkType.WIFI, typeOf(ConnectivityManager.TYPE_WIFI, 0, true));
    }
}
