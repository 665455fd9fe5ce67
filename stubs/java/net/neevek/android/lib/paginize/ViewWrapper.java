package net.neevek.android.lib.paginize;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import net.neevek.android.lib.paginize.annotation.InjectViewByName;
import net.neevek.android.lib.paginize.annotation.InnerPageContainerLayoutName;
import net.neevek.android.lib.paginize.annotation.InsertPageLayoutByName;
import net.neevek.android.lib.paginize.annotation.ListenerDefs2;
import net.neevek.android.lib.paginize.annotation.PageLayoutName;
import net.neevek.android.lib.paginize.annotation.SetListeners2;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Stand-in for Paginize's ViewWrapper (net.neevek.android:paginize, not served by a registry): a
 * view built from the layouts its class hierarchy names, with views and listeners injected by name
 * (see the annotations), and the page callbacks the page stack calls.
 */
public abstract class ViewWrapper {
    private PageActivity context;
    private View view;

    public ViewWrapper(PageActivity context) {
        this.context = context;
        // a page built without an activity has no view
        if (context != null) {
            init();
        }
    }

    private void init() {
        List<Class> classes = new ArrayList<Class>();
        for (Class c = getClass(); c != ViewWrapper.class; c = c.getSuperclass()) {
            classes.add(c);
        }
        Collections.reverse(classes);

        String layoutName = null;
        int layoutClassIndex = 0;
        for (int i = classes.size() - 1; i >= 0; --i) {
            PageLayoutName layout = (PageLayoutName) classes.get(i).getAnnotation(PageLayoutName.class);
            if (layout != null) {
                layoutName = layout.value();
                layoutClassIndex = i;
                break;
            }
        }
        LayoutInflater inflater = LayoutInflater.from(context);
        if (layoutName != null) {
            view = inflater.inflate(getResId(layoutName, "layout"), new FrameLayout(context), false);
        } else {
            view = new FrameLayout(context);
        }

        for (int i = layoutClassIndex; i < classes.size(); ++i) {
            InsertPageLayoutByName insert = (InsertPageLayoutByName) classes.get(i).getAnnotation(InsertPageLayoutByName.class);
            if (insert != null) {
                ViewGroup parent = (ViewGroup) requireView(view, insert.parent());
                inflater.inflate(getResId(insert.value(), "layout"), parent, true);
            }
        }

        for (Class c : classes) {
            injectViews(c, view, false);
            setListeners((ListenerDefs2) c.getAnnotation(ListenerDefs2.class));
            for (Constructor ctor : c.getDeclaredConstructors()) {
                setListeners((ListenerDefs2) ctor.getAnnotation(ListenerDefs2.class));
            }
        }
    }

    private int getResId(String name, String type) {
        int id = context.getResources().getIdentifier(name, type, context.getPackageName());
        if (id == 0) {
            throw new IllegalStateException("no " + type + " named " + name + " for " + getClass().getName());
        }
        return id;
    }

    private View requireView(View root, String idName) {
        View v = root.findViewById(getResId(idName, "id"));
        if (v == null) {
            throw new IllegalStateException("no view " + idName + " in the layout of " + getClass().getName());
        }
        return v;
    }

    /**
     * The view named by the nearest InnerPageContainerLayoutName of the class hierarchy.
     */
    ViewGroup findInnerPageContainerView() {
        for (Class c = getClass(); c != ViewWrapper.class; c = c.getSuperclass()) {
            InnerPageContainerLayoutName name = (InnerPageContainerLayoutName) c.getAnnotation(InnerPageContainerLayoutName.class);
            if (name != null) {
                return (ViewGroup) requireView(view, name.value());
            }
        }
        throw new IllegalStateException(getClass().getName() + " names no InnerPageContainerLayoutName");
    }

    /**
     * Injects the fields of class c annotated with InjectViewByName (the lazy ones when lazy is
     * true, and then only those found under root and not yet set).
     */
    private void injectViews(Class c, View root, boolean lazy) {
        for (Field field : c.getDeclaredFields()) {
            InjectViewByName inject = field.getAnnotation(InjectViewByName.class);
            if (inject == null || inject.lazy() != lazy) {
                continue;
            }
            try {
                field.setAccessible(true);
                View v;
                if (lazy) {
                    v = root.findViewById(getResId(inject.value(), "id"));
                    if (v == null || field.get(this) != null) {
                        continue;
                    }
                } else {
                    v = requireView(root, inject.value());
                }
                field.set(this, v);
                for (Class type : inject.listenerTypes()) {
                    setListener(v, type);
                }
            } catch (IllegalAccessException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private void setListeners(ListenerDefs2 defs) {
        if (defs == null) {
            return;
        }
        for (SetListeners2 set : defs.value()) {
            for (String name : set.viewName()) {
                View v = requireView(view, name);
                for (Class type : set.listenerTypes()) {
                    setListener(v, type);
                }
            }
        }
    }

    private void setListener(View v, Class type) {
        String setter = type == TextWatcher.class ? "addTextChangedListener" : "set" + type.getSimpleName();
        try {
            v.getClass().getMethod(setter, type).invoke(v, this);
        } catch (Exception e) {
            throw new IllegalStateException("can't set " + type.getName() + " on " + v, e);
        }
    }

    /**
     * Inflates a layout (not attached) and injects the lazy views it holds.
     */
    protected View lazyInitializeLayout(int layoutResId) {
        return lazyInitializeLayout(layoutResId, null, false);
    }

    protected View lazyInitializeLayout(int layoutResId, ViewGroup root, boolean attachToRoot) {
        View inflated = LayoutInflater.from(context).inflate(layoutResId, root, attachToRoot);
        for (Class c = getClass(); c != ViewWrapper.class; c = c.getSuperclass()) {
            injectViews(c, inflated, true);
        }
        return inflated;
    }

    public PageActivity getContext() {
        return context;
    }

    public View getView() {
        return view;
    }

    public View findViewById(int id) {
        return view.findViewById(id);
    }

    public Resources getResources() {
        return context.getResources();
    }

    public String getString(int resId) {
        return context.getString(resId);
    }

    public String getString(int resId, Object... formatArgs) {
        return context.getString(resId, formatArgs);
    }

    public PageManager getPageManager() {
        return context.getPageManager();
    }

    public boolean post(Runnable action) {
        return view.post(action);
    }

    public boolean postDelayed(Runnable action, long delayMillis) {
        return view.postDelayed(action, delayMillis);
    }

    public boolean removeCallbacks(Runnable action) {
        return view.removeCallbacks(action);
    }

    /**
     * True while the view is in the page container (or in its inner page container).
     */
    public boolean isAttached() {
        return view != null && view.getParent() != null;
    }

    public void onShow() {}

    public void onShown() {}

    public void onHide() {}

    public void onHidden() {}

    /**
     * Another page was pushed over this one.
     */
    public void onCover() {}

    /**
     * The page over this one was popped; data is what it set with Page.setReturnData.
     */
    public void onUncover(Object data) {}

    public boolean onBackPressed() {
        return false;
    }

    public boolean onMenuPressed() {
        return false;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {}

    public void onConfigurationChanged(Configuration newConfig) {}

    public void onSaveInstanceState(Bundle outState) {}

    public void onRestoreInstanceState(Bundle savedInstanceState) {}

    /**
     * Called once, when the page leaves the stack or its activity is destroyed.
     */
    public void onDestroy() {}
}
