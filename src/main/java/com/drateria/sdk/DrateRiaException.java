package com.drateria.sdk;

/**
 * An SDK error made of a numeric code and a message.
 */
public class DrateRiaException extends Exception {

    protected final int code;

    /**
     * The code is kept apart from the message and returned unchanged.
     */
    public DrateRiaException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getErrorCode() {
        return code;
    }
}
