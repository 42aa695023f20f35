package com.lansarex.core.license;

/** The products a licence key can unlock. */
public enum LicenseProduct {
    PICTURE_ATTIC;

    public String code() {
        throw new UnsupportedOperationException("issue 8: licence");
    }

    public String displayName() {
        throw new UnsupportedOperationException("issue 8: licence");
    }
}
