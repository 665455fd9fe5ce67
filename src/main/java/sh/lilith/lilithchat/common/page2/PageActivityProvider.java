package sh.lilith.lilithchat.common.page2;

import net.neevek.android.lib.paginize.PageActivity;

/**
 * Supplies the PageActivity that pages are hosted in.
 */
public interface PageActivityProvider {

    /**
     * Returns the activity that pages of this package are attached to.
     */
    public PageActivity getPageActivity();
}
