package com.drateria.sdk.model.exception;

/**
 * Thrown when the SDK or one of its modules cannot be set up.
 */
public class SDKInitializationException extends Exception {

    public SDKInitializationException(String message) {
        super(message);
    }

    public SDKInitializationException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     * The message becomes cause.toString(), as with Exception(Throwable).
     */
    public SDKInitializationException(Throwable cause) {
        super(cause);
    }
}
