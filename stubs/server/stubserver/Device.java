/*
 * The device's part of every Robolectric test and of the start, not a part of the app: before Android creates the
 * app, the stand-in server comes up at the code's own host names (StubServer.device()), as one points a phone at a
 * test server. Robolectric finds it through META-INF/services.
 */
package stubserver;

import java.io.IOException;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

public class Device implements TestEnvironmentLifecyclePlugin {
  @Override
  public void onSetupApplicationState() {
    try {
      StubServer.device();
    } catch (IOException e) {
      throw new IllegalStateException(e);
    }
  }
}
