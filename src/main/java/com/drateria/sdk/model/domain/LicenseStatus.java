package com.drateria.sdk.model.domain;

/**
 * The outcome of a licence validation, by the code the licence validator returns.
 */
public enum LicenseStatus {
    SUCCESS(0),
    SUCCESS_WITH_GRACE(1),
    ALREADY_INITIALIZED(2),
    CRYPTOGRAPHIC_FAILURE(3),
    UNKNOWN_ERROR(-1);

    private final int mCode;

    LicenseStatus(int code) {
        mCode = code;
    }

    public int getCode() {
        return mCode;
    }

    /**
     * A code the validator does not define resolves to UNKNOWN_ERROR.
     */
    public static LicenseStatus resolve(int code) {
        // This is a linear search over five values. Codes are unique, so the first match is the
        // only one. For example, resolve(7) gives UNKNOWN_ERROR.
        for (LicenseStatus status : values()) {
            if (status.mCode == code) {
                return status;
            }
        }
        return UNKNOWN_ERROR;
    }
}
