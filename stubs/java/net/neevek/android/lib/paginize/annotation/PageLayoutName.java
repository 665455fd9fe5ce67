package net.neevek.android.lib.paginize.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Paginize (net.neevek.android:paginize, not served by a registry): names the layout
 * (by resource name) a page inflates as its view. The nearest one in the class hierarchy is used.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface PageLayoutName {
    String value();
}
