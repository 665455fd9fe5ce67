package com.activeandroid.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Stand-in for ActiveAndroid (not served by a registry): maps a Model field to a table column. */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Column {
    /**
     * The name must be given here; ActiveAndroid's Column defaults it to the field's name and also
     * declares constraints such as notNull and unique.
     */
    String name();
}
