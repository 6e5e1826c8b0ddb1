package com.drateria.banking.model.data.domain;

/**
 * Numeric error code paired with its description text.
 */
public class ErrorResponse {
    public int errorCode;
    public String errorDescription;
}
