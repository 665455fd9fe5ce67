/*
 * Only declares the annotation and keeps it at run time; nothing in this stub reads or applies it.
 */
package net.neevek.android.lib.paginize.annotation;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stand-in for Paginize: sets the page as listener of each of {@code listenerTypes} on the views
 * with the ids named in {@code viewName}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface SetListeners2 {
    String[] viewName();
    Class[] listenerTypes();
}
