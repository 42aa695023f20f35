package com.lansarex.core.license;

/** Reads, checks and stores the licence key. */
public final class LicenseManager {
    private static final String TODO = "issue 8: licence";

    /** A key that passed its signature check. */
    public static final class License {
        public boolean matchesProduct(String code) {
            throw new UnsupportedOperationException(TODO);
        }

        public int version(LicenseProduct product) {
            throw new UnsupportedOperationException(TODO);
        }

        public String holder() {
            throw new UnsupportedOperationException(TODO);
        }
    }

    public License current() {
        throw new UnsupportedOperationException(TODO);
    }

    public boolean wasCancelled() {
        throw new UnsupportedOperationException(TODO);
    }

    public void activate(String key) {
        throw new UnsupportedOperationException(TODO);
    }

    public License parse(String key) {
        throw new UnsupportedOperationException(TODO);
    }
}
