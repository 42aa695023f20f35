package com.lansarex.core.i18n;

import java.nio.file.Path;
import java.util.List;

/** English built in, plus installed language packs. */
public final class LanguagePacks {
    private static final String TODO = "issue 9: language packs";

    private LanguagePacks() {}

    /** A language the user can choose. */
    public record Language(String code, String displayName) {}

    /** A pack that cannot be installed. */
    public static final class LanguageException extends Exception {
        private final String otherApp;

        public LanguageException(String message, String otherApp) {
            super(message);
            this.otherApp = otherApp;
        }

        public String otherApp() {
            return otherApp;
        }
    }

    public static void init() {
        throw new UnsupportedOperationException("issue 2");
    }

    public static boolean isForeign() {
        throw new UnsupportedOperationException("issue 2");
    }

    public static String text(String code, String key, Object... args) {
        throw new UnsupportedOperationException(TODO);
    }

    public static String languageName(String code) {
        throw new UnsupportedOperationException(TODO);
    }

    public static void select(String code) {
        throw new UnsupportedOperationException(TODO);
    }

    public static List<Language> available() {
        throw new UnsupportedOperationException(TODO);
    }

    public static Language load(Path file) throws LanguageException {
        throw new UnsupportedOperationException(TODO);
    }
}
