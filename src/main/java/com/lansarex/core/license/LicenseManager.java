package com.lansarex.core.license;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads, checks and stores the licence key. A key is a payload and its Ed25519 signature, each in
 * URL-safe Base64, joined by a dot. The payload holds lines {@code holder=}, {@code id=} and
 * {@code products=} (product codes with their licence version, such as {@code LRX:2,ABC:1}). Only
 * the public half of the signing key is held here. The key is stored in ~/.lansarex/license.key;
 * the ids of revoked keys, which the update check fetches, in ~/.lansarex/revoked.txt.
 */
public final class LicenseManager {
    /** The public key that licence keys are signed for, X.509 encoded. */
    private static final String PUBLIC_KEY = "MCowBQYDK2VwAyEAjN2Iqnjn5nKpjyADBkE28/GCRN1cZqI2YHYUXvpUnkc=";

    /** A key that passed its signature check. */
    public static final class License {
        private final String holder;
        private final Map<String, Integer> versions;

        private License(String holder, Map<String, Integer> versions) {
            this.holder = holder;
            this.versions = versions;
        }

        /** True when the key unlocks the product with this code. */
        public boolean matchesProduct(String code) {
            return versions.containsKey(code);
        }

        /** The licence version the key grants for the product; 0 when it does not name it. */
        public int version(LicenseProduct product) {
            return versions.getOrDefault(product.code(), 0);
        }

        public String holder() {
            return holder;
        }
    }

    /** The stored licence, or null when there is none or it no longer passes. */
    public License current() {
        try {
            String key = storedKey();
            return key == null ? null : parse(key);
        } catch (RuntimeException rejected) {
            return null;
        }
    }

    /** True when the stored key is on the revoked list. */
    public boolean wasCancelled() {
        try {
            String key = storedKey();
            if (key != null) {
                parse(key);
            }
            return false;
        } catch (RuntimeException rejected) {
            return String.valueOf(rejected.getMessage()).contains("revoked");
        }
    }

    /** Stores the key once it parses; throws as {@link #parse} does. */
    public void activate(String key) {
        parse(key);
        try {
            Files.createDirectories(folder());
            Files.writeString(folder().resolve("license.key"), key);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Reads a key and checks its signature; throws for a malformed or badly signed key, and with a
     * message containing "revoked" for a key on the revoked list.
     */
    public License parse(String key) {
        String[] parts = key.split("\\.", -1);
        if (parts.length != 2) {
            throw new IllegalArgumentException("malformed licence key");
        }
        byte[] payload = Base64.getUrlDecoder().decode(parts[0]);
        Map<String, String> fields = new HashMap<>();
        for (String line : new String(payload, StandardCharsets.UTF_8).split("\n")) {
            int equals = line.indexOf('=');
            if (equals > 0) {
                fields.put(line.substring(0, equals), line.substring(equals + 1).strip());
            }
        }
        String id = fields.get("id");
        String holder = fields.get("holder");
        String products = fields.get("products");
        if (id == null || holder == null || products == null) {
            throw new IllegalArgumentException("malformed licence key");
        }
        // A revoked id is refused before the signature is checked; either way the key is refused.
        if (revokedIds().contains(id)) {
            throw new IllegalArgumentException("licence key " + id + " was revoked");
        }
        if (!verify(payload, Base64.getUrlDecoder().decode(parts[1]))) {
            throw new IllegalArgumentException("licence key signature does not match");
        }
        Map<String, Integer> versions = new HashMap<>();
        for (String product : products.split(",")) {
            String[] codeAndVersion = product.strip().split(":");
            versions.put(codeAndVersion[0], Integer.parseInt(codeAndVersion[1]));
        }
        return new License(holder, versions);
    }

    private static boolean verify(byte[] payload, byte[] signature) {
        try {
            Signature check = Signature.getInstance("Ed25519");
            check.initVerify(KeyFactory.getInstance("Ed25519")
                    .generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(PUBLIC_KEY))));
            check.update(payload);
            return check.verify(signature);
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    /** ~/.lansarex, with user.home read at each call. */
    private static Path folder() {
        return Path.of(System.getProperty("user.home"), ".lansarex");
    }

    /** The file with the ids of revoked keys, one a line; written by {@link UpdateChecker}. */
    static Path revokedFile() {
        return folder().resolve("revoked.txt");
    }

    private static List<String> revokedIds() {
        try {
            return Files.exists(revokedFile()) ? Files.readAllLines(revokedFile()) : List.of();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static String storedKey() {
        try {
            Path file = folder().resolve("license.key");
            return Files.exists(file) ? Files.readString(file).strip() : null;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
