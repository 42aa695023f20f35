/*
 * Each test gets its own user.home and a German default locale, and loads packs from files in that
 * folder. The tests check that a matching pack is picked at start, and that a pack chosen in the
 * dialog rebuilds the window on the same step and is kept per home folder. They also check that
 * bad or foreign packs are refused. After each test the home and locale are restored and the packs
 * are read again.
 */
package com.lansarex.ui;

import static com.lansarex.ui.FxHarness.find;
import static com.lansarex.ui.FxHarness.fx;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import com.lansarex.core.i18n.LanguagePacks;
import com.lansarex.core.i18n.LanguagePacks.Language;
import com.lansarex.core.i18n.LanguagePacks.LanguageException;
import com.lansarex.core.i18n.Messages;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;

/** Language packs in a home folder of their own: chosen at start, installed, used, refused. */
class LanguageTest {
    /**
     * The header names the app, the language code and its display name; only three texts are
     * translated, and the tests expect every other key to stay English.
     */
    private static final String GERMAN = """
            pack.app=LansaRex
            pack.language=de
            pack.name=Deutsch
            ui.run=Bibliothek anlegen
            ui.wiz.step.library=Bibliothek
            lang.use=Verwenden
            """;
    /**
     * Read when the test object is made, before ownHome changes them, so restore can put them
     * back.
     */
    private final String home = System.getProperty("user.home");
    private final Locale locale = Locale.getDefault();
    private Path dir;

    @BeforeEach
    void ownHome() throws Exception {
        dir = Files.createTempDirectory("lansarex-home");
        System.setProperty("user.home", dir.toString());
        Locale.setDefault(Locale.GERMANY);
    }

    @AfterEach
    void restore() {
        System.setProperty("user.home", home);
        Locale.setDefault(locale);
        // Reloads the packs for the restored home, so packs loaded here do not carry into later
        // tests.
        LanguagePacks.init();
    }

    private Path write(String pack) throws Exception {
        return Files.writeString(Files.createTempFile(dir, "pack", ".lang"), pack);
    }

    private static String text(String id) throws Exception {
        return fx(() -> FxHarness.<Labeled>find(id).getText());
    }

    @Test
    void systemLanguageIsUsedAtStartOnceAPackHasIt() throws Exception {
        FxHarness.start();
        assertEquals("Build library", text("run"));
        assertTrue(fx(() -> find("siteHint").isVisible()));
        LanguagePacks.load(write(GERMAN));
        // A fresh window now finds a pack for the German locale and uses it, and the hint is
        // hidden.
        FxHarness.start();
        assertEquals("Bibliothek anlegen", text("run"));
        assertFalse(fx(() -> find("siteHint").isVisible()));
    }

    @Test
    void usedPackRebuildsTheWindowOnTheSameStepAndIsKept() throws Exception {
        // A French locale, for which no pack exists, so the German pack is used only when it is
        // chosen.
        Locale.setDefault(Locale.FRANCE);
        Language german = LanguagePacks.load(write(GERMAN));
        assertEquals(List.of(new Language("en", "English"), german), LanguagePacks.available());
        MainApp app = FxHarness.start();
        fx(() -> app.showStep(MainApp.stepLibrary));
        // Sent through runLater so this thread is not held by the language dialog while it waits
        // for that dialog.
        Platform.runLater(() -> FxHarness.<Button>find("language").fire());
        FxHarness.waitUntil(() -> find("useLanguage") != null);
        fx(() -> FxHarness.<ListView<Language>>find("languages").getSelectionModel().select(german));
        assertEquals("Verwenden", text("useLanguage"));
        // The dialog already uses German for a key the pack has and English for a key it lacks.
        assertEquals("Install language pack…", text("installPack"));
        fx(() -> FxHarness.<Button>find("useLanguage").fire());
        FxHarness.waitUntil(() -> "Deutsch".equals(FxHarness.<Labeled>find("language").getText()));
        assertEquals("Bibliothek anlegen", text("run"));
        assertEquals("Back", text("wizBack"));
        // Step labels are the step number, two spaces and the name; the library step stays current
        // after the rebuild.
        assertEquals("2  Bibliothek", text("step1"));
        assertTrue(fx(() -> find("step1").getStyleClass().contains("step-current")));
        // Another home resets to English, as a fresh start would; back home the choice holds.
        System.setProperty("user.home", Files.createTempDirectory("lansarex-home").toString());
        LanguagePacks.init();
        assertEquals("en", Messages.currentLanguage());
        // Back in the first home a fresh window is German again, so the choice is stored under
        // user.home.
        System.setProperty("user.home", dir.toString());
        FxHarness.start();
        assertEquals("Bibliothek anlegen", text("run"));
    }

    @Test
    void packsForOtherAppsAndBrokenFilesAreRefused() throws Exception {
        LanguagePacks.load(write(GERMAN));
        LanguageException other = assertThrows(LanguageException.class,
                () -> LanguagePacks.load(write(GERMAN.replace("LansaRex", "OtherApp"))));
        assertEquals("OtherApp", other.otherApp());
        // A language code holding a path and an unclosed placeholder are both refused without
        // naming another app.
        for (String broken : List.of(GERMAN.replace("=de", "=../de"), GERMAN + "ui.run=Bau {0")) {
            assertNull(assertThrows(LanguageException.class,
                    () -> LanguagePacks.load(write(broken))).otherApp());
        }
        // Still only English and the first German pack.
        assertEquals(2, LanguagePacks.available().size());
    }
}
