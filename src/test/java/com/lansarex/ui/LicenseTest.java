/*
 * Gives the license check blank text, garbage and a well-formed key from an unknown signer. Each
 * must give its own error, activation must throw, no license may be stored, and the status must
 * still show the trial.
 */
package com.lansarex.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.lansarex.core.i18n.Messages;
import com.lansarex.core.license.LicenseManager;
import com.lansarex.core.license.LicenseProduct;

import java.nio.charset.StandardCharsets;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.Base64;

import javafx.scene.control.Label;
import org.junit.jupiter.api.Test;

class LicenseTest {
    @Test
    void emptyGarbageAndForeignKeysShowAnErrorAndKeepTheTrial() throws Exception {
        MainApp app = FxHarness.start();
        String invalid = Messages.text("ui.license.err.invalid");
        // Whitespace alone counts as empty, not as invalid.
        assertEquals(Messages.text("ui.license.err.empty"), FxHarness.fx(() -> app.validateLicense(" ")));
        assertEquals(invalid, FxHarness.fx(() -> app.validateLicense("not-a-key")));
        assertEquals(invalid, FxHarness.fx(() -> app.validateLicense(foreignKey("K1"))));
        assertThrows(RuntimeException.class, () -> new LicenseManager().activate(foreignKey("K1")));
        // The failed activation leaves no current license.
        assertNull(new LicenseManager().current());
        assertEquals(Messages.text("ui.license.trial", Messages.number(100)),
                FxHarness.fx(() -> ((Label) FxHarness.find("licenseStatus")).getText()));
    }

    /** A well-formed key for LansaRex version 2, signed by a throwaway key instead of the vendor's. */
    static String foreignKey(String id) throws Exception {
        // A throwaway pair is made on each call and its public half is dropped.
        PrivateKey signingKey = KeyPairGenerator.getInstance("Ed25519").generateKeyPair().getPrivate();
        // The payload is newline-separated key=value lines; products holds the product code and
        // the version, joined by a colon.
        byte[] payload = ("holder=Test\nid=" + id + "\nproducts=" + LicenseProduct.PICTURE_ATTIC.code() + ":2")
                .getBytes(StandardCharsets.UTF_8);
        Signature signer = Signature.getInstance("Ed25519");
        signer.initSign(signingKey);
        signer.update(payload);
        // The key text is the URL-safe Base64 payload, a dot, then the URL-safe Base64 signature.
        return Base64.getUrlEncoder().encodeToString(payload) + "."
                + Base64.getUrlEncoder().encodeToString(signer.sign());
    }
}
