/*
 * The device's part of every Robolectric test and of the start, not a part of the app: before Android creates the
 * app, the stand-in server comes up at the code's own host names (StubServer.device()), as one points a phone at a
 * test server, and the device's HTTP proxy setting (the JVM's ProxySelector, as a phone's proxy) hands requests for
 * the addresses the code fixes (203.0.113.0/24) to the stand-in, so none goes there. The phone is on Wi-Fi
 * (Robolectric's own default is a mobile network). Robolectric finds it through META-INF/services.
 */
package stubserver;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;

public class Device implements TestEnvironmentLifecyclePlugin {
  /** The JVM's own proxy setting: every other address goes as it says. */
  static final ProxySelector SYSTEM = ProxySelector.getDefault();

  @Override
  public void onSetupApplicationState() {
    try {
      final int port = StubServer.device().getPort();
      ProxySelector.setDefault(new ProxySelector() {
        @Override
        public List<Proxy> select(URI uri) {
          if (uri.getHost() != null && uri.getHost().startsWith("203.0.113.")) {
            return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", port)));
          }
          return SYSTEM.select(uri);
        }

        @Override
        public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {
          SYSTEM.connectFailed(uri, sa, ioe);
        }
      });
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
    // Robolectric keeps one network state for every ConnectivityManager of the sandbox.
    ShadowConnectivityManager connectivity = Shadow.extract(Shadow.newInstanceOf(ConnectivityManager.class));
    connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
        ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
  }
}
