/*
 * Runtime retention lets bridge code read name through reflection, and the annotation may only be
 * placed on methods.
 */
package com.galnotra.sdk.base.js;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a bridge method a web page may call; name is the call's name on the page.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface JSCall {
    String name();
}
