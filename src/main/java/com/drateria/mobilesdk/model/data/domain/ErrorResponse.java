package com.drateria.mobilesdk.model.data.domain;

/**
 * Error body with a numeric code and a text description.
 */
public class ErrorResponse {

    /**
     * error code
     */
    public int errorCode;

    /**
     * error description
     */
    public String errorDescription;
}
