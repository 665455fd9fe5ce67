/*
 * Keeps a rotating list of hosts and moves to the next one after five recorded failures, wrapping
 * to the first host after the last. With no host list it falls back to the SDK's business host.
 */
package sh.lilith.lilithchat.common.network;

import java.util.ArrayList;
import java.util.List;

import sh.lilith.lilithchat.sdk.SdkSettings;

public class DomainSwitcher {

    private DomainSwitcher(){}

    private int failureCount = 0;
    private int currentIndex = -1;
    private List<String> hosts;

    public final static DomainSwitcher instance = new DomainSwitcher();

    public static DomainSwitcher getInstance() {
        return instance;
    }


    public void setHosts(List<String> hosts) {
        // A null or empty list is ignored and the previous hosts stay; a new list is copied and
        // starts again at index 0.
        if (hosts != null && hosts.size() > 0 ) {
            this.hosts = new ArrayList<String>(hosts);
            currentIndex = 0;
        }
    }

    public void recordFailure() {
        failureCount++;
        // Example: with three hosts at index 2, the fifth failure resets the count and wraps to
        // index 0.
        if (failureCount >= 5) {
            switchHost();
        }
    }

    private void switchHost() {
        // With no hosts the failure count is not reset, so every later failure tries to switch
        // again.
        if (hosts == null || hosts.size() == 0)
            return;

        failureCount = 0;
        currentIndex++;
        if (currentIndex >= hosts.size()) {
            currentIndex = 0;
        }
    }

    public String getCurrentHost() {
        if (hosts == null || hosts.size() == 0)
            return SdkSettings.getInstance().getBizHost();
        if (currentIndex < 0 || currentIndex >= hosts.size()) {
            currentIndex = 0;
        }
        return hosts.get(currentIndex);
    }
}
