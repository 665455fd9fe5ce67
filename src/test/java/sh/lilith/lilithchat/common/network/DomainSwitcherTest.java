/*
 * Checks how the shared domain switcher picks a host. It uses the SDK's biz host while it has no
 * host list, then the listed hosts in turn, moving on after five recorded failures and wrapping
 * back to the first. Because the switcher is a singleton, its private host list and failure count
 * are reset by reflection before and after the test. The SDK biz host is put back if the test
 * changed it.
 */
package sh.lilith.lilithchat.common.network;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;

import android.app.Activity;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.sdk.SdkSettings;

@RunWith(RobolectricTestRunner.class)
public class DomainSwitcherTest {
    /**
     * Holds the SDK biz host found before the test; clearHosts restores it only when
     * bizHostChanged is set.
     */
    private String bizHost;
    private boolean bizHostChanged;

    /** The switcher is shared by every test: each starts and leaves it without a host list. */
    @After
    public void clearHosts() throws Exception {
        if (bizHostChanged) {
            SdkSettings.getInstance().setBizHost(bizHost);
        }
        Field hosts = DomainSwitcher.class.getDeclaredField("hosts");
        hosts.setAccessible(true);
        hosts.set(DomainSwitcher.getInstance(), null);
        Field failures = DomainSwitcher.class.getDeclaredField("failureCount");
        failures.setAccessible(true);
        failures.set(DomainSwitcher.getInstance(), 0);
    }

    @Test
    public void movesToTheNextHostAfterFiveFailures() throws Exception {
        // Also called at the start, so state left in the singleton by any earlier use cannot
        // affect the first check.
        clearHosts();
        LilithChatInternal.getInstance().setActivity(Robolectric.buildActivity(Activity.class).get());
        DomainSwitcher switcher = DomainSwitcher.getInstance();
        bizHost = SdkSettings.getInstance().getBizHost();
        bizHostChanged = true;
        SdkSettings.getInstance().setBizHost("http://biz.host");
        // without a list the SDK's biz host is used
        assertEquals("http://biz.host", switcher.getCurrentHost());

        switcher.setHosts(Arrays.asList("http://a", "http://b"));
        for (int i = 0; i < 4; i++) {
            switcher.recordFailure();
        }
        assertEquals("http://a", switcher.getCurrentHost());
        // The fifth failure at the first host switches to the second.
        switcher.recordFailure();
        assertEquals("http://b", switcher.getCurrentHost());
        for (int i = 0; i < 5; i++) {
            switcher.recordFailure();
        }
        // Five more failures are needed at the second host, after which the list wraps back to the
        // first.
        assertEquals("http://a", switcher.getCurrentHost());

        // an empty list keeps the earlier one
        switcher.setHosts(Collections.<String>emptyList());
        assertEquals("http://a", switcher.getCurrentHost());
    }
}
