package com.drateria.sdk.licensing.exception;

/**
 * A licence failed validation; the code is the validator's (see LicenseStatus).
 */
public class LicenseValidationException extends Exception {

    private final int mCode;

    public LicenseValidationException(String message, int code) {
        super(message);
        mCode = code;
    }

    /**
     * Map this with LicenseStatus.resolve; a code the validator does not define becomes
     * UNKNOWN_ERROR.
     */
    public int getCode() {
        return mCode;
    }
}
