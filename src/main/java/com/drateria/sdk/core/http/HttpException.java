package com.drateria.sdk.core.http;

/**
 * The server answered with an HTTP status that is no success.
 */
public class HttpException extends Exception {

    private final int code;

    public HttpException(int code, String message) {
        super("HTTP " + code + " " + message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
