/*
 * Inflates a menu resource into a toolbar and attaches a click listener, doing nothing when the
 * menu id is not positive and skipping a null listener.
 */
package sh.lilith.lilithchat.lib.ui;

import android.support.annotation.MenuRes;
import android.support.v7.widget.Toolbar;

public class ToolbarHelper {

    public static void inflateToolbarMenu(Toolbar toolbar, @MenuRes int menuId,
                                          Toolbar.OnMenuItemClickListener l) {
        if (menuId > 0) {
            toolbar.inflateMenu(menuId);
            if (l != null) {
                toolbar.setOnMenuItemClickListener(l);
            }
        }
    }

}
