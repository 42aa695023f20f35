package com.lansarex.core.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Locale;
import java.util.Properties;

/**
 * The texts of the current language: the chosen language pack's, with the built-in English bundle
 * for every key the pack lacks. Arguments are filled in with {@link MessageFormat}.
 */
public final class Messages {
    /** The built-in English texts. */
    static final Properties ENGLISH = load("messages.properties");

    /** The code of the language in use; set by {@link LanguagePacks#init()}. */
    private static String language = "en";
    /** The texts of the language in use; empty for English. */
    private static Properties texts = new Properties();

    private Messages() {}

    private static Properties load(String name) {
        Properties properties = new Properties();
        try (InputStream in = Messages.class.getResourceAsStream(name)) {
            properties.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return properties;
    }

    /** Makes a language the one in use. */
    static void use(String code, Properties pack) {
        language = code;
        texts = pack;
    }

    /** The text for a key in the language in use, English where it has none, else the key. */
    public static String text(String key, Object... args) {
        return format(language, texts.getProperty(key, ENGLISH.getProperty(key, key)), args);
    }

    static String format(String code, String pattern, Object... args) {
        return new MessageFormat(pattern, Locale.forLanguageTag(code)).format(args);
    }

    /** A whole number with the grouping of the language in use, such as 12,345. */
    public static String number(long value) {
        return NumberFormat.getIntegerInstance(Locale.forLanguageTag(language)).format(value);
    }

    /** A size in bytes as B, KB, MB, GB or TB with one decimal above bytes, such as 1.5 MB. */
    public static String size(long bytes) {
        if (bytes < 1024) {
            return number(bytes) + " B";
        }
        String[] units = {"KB", "MB", "GB", "TB"};
        double value = bytes;
        int unit = -1;
        while (value >= 1024 && unit < units.length - 1) {
            value /= 1024;
            unit++;
        }
        NumberFormat format = NumberFormat.getNumberInstance(Locale.forLanguageTag(language));
        format.setMaximumFractionDigits(1);
        format.setMinimumFractionDigits(1);
        return format.format(value) + " " + units[unit];
    }

    /** The name of the language in use, for the language button. */
    public static String languageLabel() {
        return LanguagePacks.languageName(language);
    }

    /** The code of the language in use, such as "en". */
    public static String currentLanguage() {
        return language;
    }
}
