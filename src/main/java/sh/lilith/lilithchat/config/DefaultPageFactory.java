/*
 * Default page factory that offers no me page, since createMePage always returns null.
 */
package sh.lilith.lilithchat.config;

import net.neevek.android.lib.paginize.InnerPage;
import net.neevek.android.lib.paginize.ViewWrapper;

class DefaultPageFactory implements UiConfigs.PageFactory {

    @Override
    public InnerPage createMePage(ViewWrapper instanceWrapper, boolean recovered) {
        return null;
    }
}
