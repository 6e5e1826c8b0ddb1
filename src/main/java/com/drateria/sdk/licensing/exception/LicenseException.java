package com.drateria.sdk.licensing.exception;

/**
 * The SDK may not run: its licence is missing, refused or could not be loaded.
 */
public class LicenseException extends Exception {

    public LicenseException(String message) {
        super(message);
    }

    /**
     * The message becomes cause.toString(), as with Exception(Throwable).
     */
    public LicenseException(Throwable cause) {
        super(cause);
    }
}
