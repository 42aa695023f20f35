package com.lansarex.core.license;

/** Asks the update address for the newest version. */
public final class UpdateChecker {
    private static final String TODO = "issue 8: update check";

    /** The newest version and where to get it. */
    public record UpdateInfo(String version, String url) {}

    public UpdateChecker(String url) {
        throw new UnsupportedOperationException(TODO);
    }

    public UpdateInfo check() throws Exception {
        throw new UnsupportedOperationException(TODO);
    }

    public static boolean isNewer(String candidate, String current) {
        throw new UnsupportedOperationException(TODO);
    }
}
