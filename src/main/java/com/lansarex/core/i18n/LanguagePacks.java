package com.lansarex.core.i18n;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.stream.Stream;

/**
 * English built in, plus installed language packs. A pack is a .lang file: UTF-8 properties with
 * pack.app (the app it is for), pack.language (its language code), pack.name (the language's own
 * name) and texts by key. Installed packs and the chosen language live under ~/.lansarex/.
 */
public final class LanguagePacks {
    private static final String APP = "LansaRex";
    private static final Language ENGLISH = new Language("en", "English");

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

        /** The app the pack was made for when it is another one, else null. */
        public String otherApp() {
            return otherApp;
        }
    }

    private static Path home() {
        return Path.of(System.getProperty("user.home"), ".lansarex");
    }

    private static Path packs() {
        return home().resolve("languages");
    }

    private static Path packFile(String code) {
        return packs().resolve(code + ".lang");
    }

    private static Path choiceFile() {
        return home().resolve("language");
    }

    private static Properties read(Path file) throws IOException {
        Properties pack = new Properties();
        try (Reader in = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
            pack.load(in);
        }
        return pack;
    }

    /** The texts of an installed pack, or null when there is none to read (as for English). */
    private static Properties pack(String code) {
        try {
            return read(packFile(code));
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }

    /** Applies the chosen language, or when none was chosen the system's if it has texts. */
    public static void init() {
        String code;
        try {
            code = Files.readString(choiceFile()).strip();
        } catch (IOException e) {
            code = systemLanguage();
        }
        Properties pack = code == null ? null : pack(code);
        if (pack == null) {
            Messages.use("en", new Properties());
        } else {
            Messages.use(code, pack);
        }
    }

    /** The code of the system's language when it is English or installed, else null. */
    private static String systemLanguage() {
        Locale locale = Locale.getDefault();
        for (String code : List.of(locale.toLanguageTag(), locale.getLanguage())) {
            if (code.equals("en") || Files.isRegularFile(packFile(code))) {
                return code;
            }
        }
        return null;
    }

    /** Whether the system's language has neither built-in nor installed texts. */
    public static boolean isForeign() {
        return systemLanguage() == null;
    }

    /** A text in the given language, English where its pack has none. */
    public static String text(String code, String key, Object... args) {
        Properties pack = pack(code);
        String pattern = pack == null ? null : pack.getProperty(key);
        return Messages.format(code,
                pattern != null ? pattern : Messages.ENGLISH.getProperty(key, key), args);
    }

    /** The language's own name, such as Deutsch, or the code when no pack names it. */
    public static String languageName(String code) {
        if (code.equals("en")) {
            return ENGLISH.displayName();
        }
        Properties pack = pack(code);
        return pack == null ? code : pack.getProperty("pack.name", code);
    }

    /** Records the choice for {@link #init()}; the language in use stays as it is until then. */
    public static void select(String code) {
        try {
            Files.createDirectories(home());
            Files.writeString(choiceFile(), code);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** English, then the installed packs by name. */
    public static List<Language> available() {
        List<Language> packs = new ArrayList<>();
        try (Stream<Path> files = Files.list(packs())) {
            for (Path file : files.toList()) {
                String name = file.getFileName().toString();
                if (name.endsWith(".lang")) {
                    String code = name.substring(0, name.length() - ".lang".length());
                    packs.add(new Language(code, languageName(code)));
                }
            }
        } catch (IOException e) {
            // No pack installed yet.
        }
        packs.sort(Comparator.comparing(Language::displayName));
        packs.add(0, ENGLISH);
        return packs;
    }

    /** Checks a pack and installs it, replacing an installed pack of the same language. */
    public static Language load(Path file) throws LanguageException {
        try {
            Properties pack = read(file);
            String app = pack.getProperty("pack.app", "").strip();
            String code = pack.getProperty("pack.language", "").strip();
            String name = pack.getProperty("pack.name", "").strip();
            if (!app.isEmpty() && !app.equalsIgnoreCase(APP)) {
                throw new LanguageException("a language pack for " + app, app);
            }
            // The code names the installed file, so it must be a plain language tag.
            if (app.isEmpty() || name.isEmpty() || code.equals("en")
                    || !code.matches("[a-z]{2,3}(-[A-Za-z0-9]{2,8})*")) {
                throw new LanguageException("not a language pack: " + file, null);
            }
            for (String key : pack.stringPropertyNames()) {
                new MessageFormat(pack.getProperty(key));
            }
            Files.createDirectories(packs());
            Files.copy(file, packFile(code), StandardCopyOption.REPLACE_EXISTING);
            return new Language(code, name);
        } catch (IOException | IllegalArgumentException e) {
            throw new LanguageException("unusable language pack: " + e.getMessage(), null);
        }
    }
}
