package net.neevek.android.lib.paginize.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for Paginize: injects the view with the id named {@code value} into the field and sets
 * the page itself as listener for each of {@code listenerTypes}. A lazy view is injected by
 * ViewWrapper.lazyInitializeLayout from the layout it inflates.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectViewByName {
    String value();
    Class[] listenerTypes() default {};
    boolean lazy() default false;
}
