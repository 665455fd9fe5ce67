/*
 * An activity builds one Components through Builder, naming each ComponentApi it needs along with
 * an optional listener. Each api gets one component, created on its first mention with the
 * activity already set. The activity then forwards its lifecycle calls to the matching on*
 * methods, which pass them to every component in the order the components were first added.
 * Components are looked up later by the same api key.
 */
package sh.lilith.component.base;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds the components an activity asked for and passes its lifecycle on to each of them.
 */
public class Components {
    /**
     * LinkedHashMap keeps registration order, and every lifecycle call reaches the components in
     * that order.
     */
    private final Map<ComponentApi<?, ?>, Component<?>> components = new LinkedHashMap<>();

    /**
     * The constructor is private, so instances only come from Builder.
     */
    private Components() {
    }

    @SuppressWarnings("unchecked")
    public <C extends Component<L>, L> C getComponent(ComponentApi<C, L> api) {
        // Returns null for an api that was never added. The cast matches because each value was
        // created by the api that keys it.
        return (C) components.get(api);
    }

    @SuppressWarnings("unchecked")
    public <C extends Component<L>, L> void unregisterComponent(ComponentApi<C, L> api, L listener) {
        C component = (C) components.get(api);
        if (component != null) {
            // Only the listener is removed; the component stays registered and keeps getting
            // lifecycle calls.
            component.listeners.remove(listener);
        }
    }

    public void onActivityCreate(Activity activity, Bundle savedInstanceState) {
        for (Component<?> c : components.values()) {
            c.onActivityCreate(activity, savedInstanceState);
        }
    }

    public void onActivityWindowFocusChanged(Activity activity, boolean hasFocus) {
        for (Component<?> c : components.values()) {
            c.onActivityWindowFocusChanged(activity, hasFocus);
        }
    }

    public void onActivityConfigurationChanged(Activity activity, Configuration newConfig) {
        for (Component<?> c : components.values()) {
            c.onActivityConfigurationChanged(activity, newConfig);
        }
    }

    public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        for (Component<?> c : components.values()) {
            c.onActivityResult(activity, requestCode, resultCode, data);
        }
    }

    public void onActivityDestroy(Activity activity) {
        for (Component<?> c : components.values()) {
            c.onActivityDestroy(activity);
        }
    }

    public static class Builder {
        private final Components components = new Components();
        private final Activity activity;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        @SuppressWarnings("unchecked")
        public <C extends Component<L>, L> Builder withComponent(ComponentApi<C, L> api, L listener) {
            C component = (C) components.components.get(api);
            // A second withComponent with the same api reuses the component and only adds the
            // listener.
            if (component == null) {
                component = api.create();
                // Set here so the component already has its activity before any lifecycle call is
                // forwarded.
                component.activity = activity;
                components.components.put(api, component);
            }
            // Null listeners are skipped, and the same listener is never added twice.
            if (listener != null && !component.listeners.contains(listener)) {
                component.listeners.add(listener);
            }
            return this;
        }

        public Components build() {
            return components;
        }
    }
}
