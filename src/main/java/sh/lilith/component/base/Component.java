/*
 * Base of a plug-in managed by Components. It keeps its host activity between create and destroy,
 * plus a list of listeners of type L that Components.Builder fills. Subclasses override the
 * lifecycle hooks they need.
 */
package sh.lilith.component.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * One plug-in of a {@link Components} host: it gets the host activity's lifecycle and tells its listeners
 * what it sees.
 */
public abstract class Component<L> {
    /**
     * The list is copy-on-write, so listeners can be removed while a component is notifying them.
     */
    protected final List<L> listeners = new CopyOnWriteArrayList<>();
    protected Activity activity;

    protected void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        this.activity = activity;
    }

    protected void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {
    }

    protected void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
    }

    protected void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
    }

    protected void onActivityDestroy(Activity activity) {
        // Dropping the activity here keeps the component from holding on to a destroyed activity.
        this.activity = null;
    }
}
