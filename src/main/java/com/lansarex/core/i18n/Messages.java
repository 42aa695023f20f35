package com.lansarex.core.i18n;

/** The texts of the current language. */
public final class Messages {
    private Messages() {}

    public static String text(String key, Object... args) {
        throw new UnsupportedOperationException("issue 2");
    }

    public static String number(long value) {
        throw new UnsupportedOperationException("issue 2");
    }

    public static String size(long bytes) {
        throw new UnsupportedOperationException("issue 2");
    }

    public static String languageLabel() {
        throw new UnsupportedOperationException("issue 2");
    }

    public static String currentLanguage() {
        throw new UnsupportedOperationException("issue 2");
    }
}
