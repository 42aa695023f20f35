/*
 * Scans the main Java sources for quoted message keys and fails with the list of any keys that the
 * English texts do not define.
 */
package com.lansarex.core.i18n;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;

class EnglishTextsTest {
    @Test
    void everyKeyInTheCodeHasAnEnglishText() throws Exception {
        // A key is a quoted literal that starts with ui., lang., manual. or log. and ends in a
        // word character, so "ui.done" matches but a bare "ui." does not.
        Pattern key = Pattern.compile("\"((?:ui|lang|manual|log)\\.[\\w.]*\\w)\"");
        Set<String> missing = new TreeSet<>();
        try (Stream<Path> files = Files.walk(Path.of("src/main/java"))) {
            for (Path file : files.filter(Files::isRegularFile).toList()) {
                Matcher found = key.matcher(Files.readString(file));
                while (found.find()) {
                    missing.add(found.group(1));
                }
            }
        }
        // What is left after this removal is the set of keys with no English text.
        missing.removeAll(Messages.ENGLISH.stringPropertyNames());
        assertEquals(Set.of(), missing);
    }
}
