package com.lansarex.core.license;

/** The products a licence key can unlock; a key names each by its code. */
public enum LicenseProduct {
    PICTURE_ATTIC("LRX", "LansaRex");

    private final String code;
    private final String displayName;

    LicenseProduct(String code, String displayName) {
        this.code = code;
        this.displayName = displayName;
    }

    /** The short code that stands for the product in a key. */
    public String code() {
        return code;
    }

    public String displayName() {
        return displayName;
    }
}
