/*
 * A container page that shares the common toolbar layout. It sets the title, back button and close
 * button through the toolbar styler from UiConfigs, and forwards menu clicks to
 * onMenuItemSelected. The back button finishes all activities. The close button and the system
 * back key only hide this page with animation. Hiding the page also hides the soft keyboard from
 * the page's view.
 */
package sh.lilith.lilithchat.common.page;

import android.support.annotation.MenuRes;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;

import net.neevek.android.lib.paginize.ContainerPage;
import net.neevek.android.lib.paginize.PageActivity;
import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;

import sh.lilith.lilithchat.config.UiConfigs;
import sh.lilith.lilithchat.jni.LilithChatInternal;
import sh.lilith.lilithchat.lib.util.ViewUtils;

@PageLayoutName("lilithchat_sdk_page_common")
public abstract class ToolbarContainerPage extends ContainerPage {
    @InjectViewByName("lilithchat_sdk_toolbar")
    private Toolbar toolbar;

    @InjectViewByName("lilithchat_sdk_layout_content_container")
    private View contentView;

    public ToolbarContainerPage(PageActivity context) {
        super(context);
    }

    protected void setTitle(CharSequence title) {
        UiConfigs.getInstance().getToolbarStyler().setTitle(toolbar, title);
    }

    protected void setTitle(int titleResId) {
        UiConfigs.getInstance().getToolbarStyler().setTitle(toolbar, titleResId);
    }

    protected void inflateMenu(@MenuRes int menuResId) {
        toolbar.inflateMenu(menuResId);
        // Each inflateMenu call installs the listener again, so the latest call's listener handles
        // clicks.
        toolbar.setOnMenuItemClickListener(new Toolbar.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                return onMenuItemSelected(menuItem);
            }
        });
    }

    /**
     * Default returns false, leaving menu clicks unhandled until a subclass overrides it.
     */
    protected boolean onMenuItemSelected(MenuItem menuItem) {
        return false;
    }

    protected void showBackButton(boolean show) {
        UiConfigs.getInstance().getToolbarStyler().setBackButton(toolbar, show, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Unlike close, this ends every activity through LilithChatInternal, not just this
                // page.
                LilithChatInternal.getInstance().finishAllActivities();
            }
        });
    }

    protected void showCloseButton(boolean show) {
        UiConfigs.getInstance().getToolbarStyler().setCloseButton(toolbar, show, new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                close();
            }
        });
    }

    protected void close() {
        // Passes true to hide, the same argument onBackPressed uses.
        hide(true);
    }

    @Override
    public void onHide() {
        // Hides the soft keyboard from this page's view whenever the page is hidden.
        ViewUtils.hideSoftKeyboard(getView());
    }

    @Override
    public boolean onBackPressed() {
        hide(true);
        // Returning true tells the caller the back press was handled by hiding this page.
        return true;
    }
}
