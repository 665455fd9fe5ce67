/*
 * The device's part of every Robolectric test and of the start, not a part of the app: before Android creates the
 * app, the stand-in server comes up at the code's own host names (StubServer.device()), as one points a phone at a
 * test server, and the phone is on Wi-Fi (Robolectric's own default is a mobile network). Robolectric finds it
 * through META-INF/services.
 */
package stubserver;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.IOException;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Device implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    try {
      StubServer.device();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // Robolectric keeps one network state for every ConnectivityManager of the sandbox.
    ShadowConnectivityManager connectivity = Shadow.extract(Shadow.newInstanceOf(ConnectivityManager.class));
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }
}
