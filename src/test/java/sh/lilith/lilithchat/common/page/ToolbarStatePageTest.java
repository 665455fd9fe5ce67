/*
 * Checks that a toolbar page shows a navigation icon only when asked to show its back button.
 */
package sh.lilith.lilithchat.common.page;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.support.v7.widget.Toolbar;

import net.neevek.android.lib.paginize.PageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import sh.lilith.lilithchat.R;
import sh.lilith.lilithchat.jni.LilithChatInternal;

@RunWith(RobolectricTestRunner.class)
public class ToolbarStatePageTest {
    /**
     * An empty PageActivity subclass that Robolectric can build as the page's host.
     */
    public static class HostActivity extends PageActivity {
    }

    @Test
    public void backButtonFollowsTheShowFlag() {
        HostActivity activity = Robolectric.buildActivity(HostActivity.class).create().get();
        LilithChatInternal.getInstance().setActivity(activity);
        // The empty body makes an anonymous subclass. The page is built in the host activity that
        // was set on the shared chat instance just above.
        ToolbarStatePage page = new ToolbarStatePage(activity) {
        };
        Toolbar toolbar = (Toolbar) page.findViewById(R.id.lilithchat_sdk_toolbar);

        page.showBackButton(false);
        // false clears the toolbar's navigation icon, and true sets one again.
        assertNull(toolbar.getNavigationIcon());
        page.showBackButton(true);
        assertNotNull(toolbar.getNavigationIcon());
    }
}
