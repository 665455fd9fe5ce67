/*
 * Holds one UiConfig for the whole process. Its public locale field starts as the default locale
 * when the class loads and can be reassigned.
 */
package com.teldevo.support.core;

import java.util.Locale;

/**
 * The kit's internal settings; uiConfig().locale is the language the FAQ is shown in.
 */
public class SupportInternal {

    public static class UiConfig {
        public Locale locale = Locale.getDefault();
    }

    private static final UiConfig uiConfig = new UiConfig();

    private SupportInternal() {
    }

    public static UiConfig uiConfig() {
        return uiConfig;
    }
}
