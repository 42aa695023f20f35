package com.lansarex.ui;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javafx.application.ColorScheme;
import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.collections.MapChangeListener;
import javafx.scene.Scene;
import javafx.scene.paint.Color;
import javafx.stage.Window;

/**
 * Knows the active look and swaps stylesheets live when it changes.
 *
 * Three looks. LIGHT and DARK are the designed palette; CONTRAST follows
 * the system colours that {@code Platform.getPreferences()} reports under
 * {@code Windows.SysColor.COLOR_*} keys.
 *
 * LIGHT and DARK swap by changing which stylesheets the scene carries.
 * CONTRAST has no fixed file to attach; a stylesheet is built at runtime
 * from the live system colours.
 */
final class ThemeManager {
    enum Theme { LIGHT, DARK, CONTRAST }

    private static final String darkStylesheet =
            ThemeManager.class.getResource("theme-dark.css").toExternalForm();
    private static Theme themeOverride; // set by the attic.theme property; null to follow the system
    private static Theme currentTheme;
    private static String contrastStylesheet; // data: URL; attached in CONTRAST, null otherwise
    private static boolean initialized;
    static final String highContrastKey = "Windows.SPI.HighContrast";

    private ThemeManager() {
    }

    static void setOverride(Theme theme) {
        themeOverride = theme;
        refresh();
    }

    /**
     * Before installListeners runs, this detects once and keeps that value until a refresh.
     */
    static Theme getTheme() {
        if (currentTheme == null) {
            currentTheme = detectTheme();
        }
        return currentTheme;
    }

    static void installListeners() {
        // Runs once; later calls return early, even if the attic.theme property has changed since.
        if (initialized) {
            return;
        }
        initialized = true;
        String forced = System.getProperty("attic.theme");
        if (forced != null && !forced.isBlank()) {
            // Any value not listed, including "light", gives LIGHT; a blank value leaves the
            // system in charge.
            themeOverride = switch (forced.trim().toLowerCase(Locale.ROOT)) {
                case "dark" -> Theme.DARK;
                case "contrast", "hc", "highcontrast" -> Theme.CONTRAST;
                default -> Theme.LIGHT;
            };
        }
        try {
            Platform.Preferences preferences = Platform.getPreferences();
            preferences.colorSchemeProperty().addListener((observable, oldValue, newValue) -> refresh());
            preferences.addListener((MapChangeListener<String, Object>) change -> {
                String key = change.getKey();
                // Other preference keys do not feed detectTheme or systemColors, so they are
                // ignored.
                if (key.equals(highContrastKey) || key.startsWith("Windows.SysColor.")) {
                    refresh();
                }
            });
        } catch (RuntimeException | LinkageError e) {
            // No preferences API: only the attic.theme property applies.
        }
        Window.getWindows().addListener((ListChangeListener<Window>) change -> {
            while (change.next()) {
                for (Window added : change.getAddedSubList()) {
                    watchWindow(added);
                }
            }
        });
        // The list listener reports only windows added later, so windows already open are watched
        // here.
        for (Window window : Window.getWindows()) {
            watchWindow(window);
        }
        refresh();
    }

    private static void watchWindow(Window window) {
        // A replaced scene would otherwise keep no look sheet, because refresh styles only the
        // scenes present when it runs.
        window.sceneProperty().addListener((observable, oldScene, newScene) -> applyStylesheets(newScene));
        applyStylesheets(window.getScene());
    }

    private static void refresh() {
        Theme previous = currentTheme;
        currentTheme = detectTheme();
        // Always rebuild: a CONTRAST-to-CONTRAST change (a new palette under
        // the same flag) must repaint too.
        contrastStylesheet = currentTheme == Theme.CONTRAST ? contrastStylesheetUrl(systemColors()) : null;
        // previous is null on the first refresh, so the first look is always logged.
        if (currentTheme != previous) {
            Log.writeLine("look: " + currentTheme + " (" + describeSource() + ")");
        }
        for (Window window : Window.getWindows()) {
            applyStylesheets(window.getScene());
        }
    }

    static void applyStylesheets(Scene scene) {
        if (scene == null) {
            return;
        }
        updateStylesheets(scene.getStylesheets());
        // Root sheets are touched only when the root already carries some, so a root with no
        // sheets never gains a look sheet.
        if (scene.getRoot() != null && !scene.getRoot().getStylesheets().isEmpty()) {
            updateStylesheets(scene.getRoot().getStylesheets());
        }
    }

    /**
     * Removing before adding keeps at most one look sheet per list, however often this runs.
     */
    private static void updateStylesheets(List<String> sheets) {
        // Strip both our fixed dark file and any previous contrast data: URL
        // (markers as in contrastStylesheetUrl), then reattach the current look.
        sheets.removeIf(url -> url.equals(darkStylesheet) || url.startsWith("data:text/css;base64,LyogYXR0aWMtY29udHJhc3Q"));
        if (getTheme() == Theme.DARK) {
            sheets.add(darkStylesheet);
        } else if (getTheme() == Theme.CONTRAST && contrastStylesheet != null) {
            sheets.add(contrastStylesheet);
        }
    }

    private static String describeSource() {
        if (themeOverride != null) {
            return "set by attic.theme";
        }
        try {
            Platform.Preferences preferences = Platform.getPreferences();
            return "system: scheme " + preferences.getColorScheme() + ", high contrast "
                    + preferences.get(highContrastKey);
        } catch (RuntimeException | LinkageError e) {
            return "no system preferences: " + e;
        }
    }

    /**
     * Precedence: the override, then high contrast, then the colour scheme.
     */
    private static Theme detectTheme() {
        if (themeOverride != null) {
            return themeOverride;
        }
        try {
            Platform.Preferences preferences = Platform.getPreferences();
            // Reported as true when the system's high contrast mode is on.
            Object highContrast = preferences.get(highContrastKey);
            // A missing or non-Boolean value counts as not high contrast.
            if (Boolean.TRUE.equals(highContrast)) {
                return Theme.CONTRAST;
            }
            return preferences.getColorScheme() == ColorScheme.DARK ? Theme.DARK : Theme.LIGHT;
        } catch (RuntimeException | LinkageError e) {
            // Nothing reported: keep the designed light look.
            return Theme.LIGHT;
        }
    }

    /** The system colours for the contrast stylesheet; the defaults stand in
     * for any colour the system does not report. */
    static Map<String, Color> systemColors() {
        // Copied into a HashMap because Map.of is immutable and the loop below replaces entries.
        Map<String, Color> colors = new HashMap<>(Map.of(
                "WINDOW", Color.web("#fffaef"), "WINDOWTEXT", Color.web("#3d3d3d"),
                "HIGHLIGHT", Color.web("#903909"), "HIGHLIGHTTEXT", Color.web("#fff5e3"),
                "BTNFACE", Color.web("#fffaef"), "BTNTEXT", Color.web("#3d3d3d"),
                "GRAYTEXT", Color.web("#676767"), "HOTLIGHT", Color.web("#1c5e75")));
        try {
            Platform.Preferences preferences = Platform.getPreferences();
            for (String key : colors.keySet().toArray(new String[0])) {
                // Only these eight keys are looked up; a missing or non-Color value keeps the
                // default.
                if (preferences.get(sysColorKey(key)) instanceof Color color) {
                    colors.put(key, color);
                }
            }
        } catch (RuntimeException | LinkageError e) {
            // Keep the defaults.
        }
        return colors;
    }

    /** Builds the CONTRAST stylesheet from the given colours and returns it
     * as a data: URL. The body opens with a marker comment so an older one
     * is recognisable; the filter looks for the base64 form of the marker. */
    static String contrastStylesheetUrl(Map<String, Color> colors) {
        // Each colour must be present in the map; toHex dereferences it.
        String w = toHex(colors.get("WINDOW"));
        String wt = toHex(colors.get("WINDOWTEXT"));
        String hi = toHex(colors.get("HIGHLIGHT"));
        String hit = toHex(colors.get("HIGHLIGHTTEXT"));
        String btn = toHex(colors.get("BTNFACE"));
        String gray = toHex(colors.get("GRAYTEXT"));
        String link = toHex(colors.get("HOTLIGHT"));
        // Keep the marker first: the removal filter matches the encoded start of this text, and
        // any text placed before it would change that encoding.
        String css = "/* attic-contrast */\n"
                + ".root {\n"
                + "  -attic-window: " + w + "; -attic-card: " + w + "; -attic-field: " + w + ";\n"
                + "  -attic-text: " + wt + "; -attic-muted: " + wt + "; -attic-hint: " + wt + ";\n"
                + "  -attic-line: " + wt + "; -attic-edge: " + wt + "; -attic-box: " + wt + ";\n"
                + "  -attic-navy: " + wt + "; -attic-on-navy: " + w + "; -attic-link: " + link + ";\n"
                + "  -attic-red: " + hi + "; -attic-red-dark: " + wt + "; -attic-on-red: " + hit + ";\n"
                + "  -attic-wash: " + hi + "; -attic-wash-faint: " + w + "; -attic-on-wash: " + hit + ";\n"
                + "  -attic-amber: " + wt + "; -attic-error: " + wt + "; -attic-thumb-hover: " + wt + ";\n"
                + "  -fx-base: " + btn + "; -fx-background: " + w + "; -fx-control-inner-background: " + w + ";\n"
                + "  -fx-accent: " + hi + "; -fx-focus-color: " + hi + "; -fx-faint-focus-color: transparent;\n"
                + "  -fx-text-background-color: " + wt + "; -fx-text-base-color: " + wt + ";\n"
                + "  -fx-selection-bar: " + hi + "; -fx-selection-bar-text: " + hit + ";\n"
                + "}\n"
                + ".card, .primary, .primary:hover, .primary:focused { -fx-effect: null; }\n"
                + ".card, .list-view, .text-field, .text-area, .button { -fx-border-width: 2; }\n"
                + ".primary:hover, .primary:focused, .secondary:hover, .secondary:focused, .button:hover {\n"
                + "  -fx-background-color: " + hi + "; -fx-text-fill: " + hit + "; -fx-border-color: " + wt + "; }\n"
                + ".primary:disabled, .secondary:disabled, .button:disabled { -fx-opacity: 1;\n"
                + "  -fx-background-color: " + w + "; -fx-text-fill: " + gray + "; -fx-border-color: " + gray + "; }\n"
                + ".check-box:disabled { -fx-opacity: 1; }\n"
                + ".h-title-accent { -fx-text-fill: " + wt + "; }\n"
                + ".secondary:hover .icon-red, .secondary:focused .icon-red { -fx-stroke: " + hit + "; }\n"
                + ".hyperlink, .hyperlink:visited { -fx-text-fill: " + link + "; }\n";
        // Base64 keeps '#', braces and newlines from needing escapes in the URL.
        return "data:text/css;base64,"
                + Base64.getEncoder().encodeToString(css.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Alpha is dropped. With red 0.5: 0.5 * 255 = 127.5, which rounds to 128, giving "80".
     */
    static String toHex(Color color) {
        return String.format("#%02x%02x%02x",
                Math.round(color.getRed() * 255),
                Math.round(color.getGreen() * 255),
                Math.round(color.getBlue() * 255));
    }

    /**
     * For example, "WINDOW" gives "Windows.SysColor.COLOR_WINDOW".
     */
    static String sysColorKey(String name) {
        // The button face colour is looked up under COLOR_3DFACE.
        return "Windows.SysColor.COLOR_" + (name.equals("BTNFACE") ? "3DFACE" : name);
    }

    /** WCAG 2 contrast ratio, 1 (identical) to 21 (black on white). */
    static double contrastRatio(Color first, Color second) {
        double a = relativeLuminance(first);
        double b = relativeLuminance(second);
        // The order of arguments does not matter. White on black: (1 + 0.05) / (0 + 0.05) = 21.
        return (Math.max(a, b) + 0.05) / (Math.min(a, b) + 0.05);
    }

    private static double relativeLuminance(Color color) {
        return 0.2126 * linearize(color.getRed())
                + 0.7152 * linearize(color.getGreen())
                + 0.0722 * linearize(color.getBlue());
    }

    private static double linearize(double channel) {
        // Channels are 0 to 1. For example, 0.5 gives ((0.5 + 0.055) / 1.055)^2.4 ≈ 0.214.
        return channel <= 0.03928 ? channel / 12.92 : Math.pow((channel + 0.055) / 1.055, 2.4);
    }
}
