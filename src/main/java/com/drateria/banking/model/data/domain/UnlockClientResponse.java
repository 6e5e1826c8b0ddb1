package com.drateria.banking.model.data.domain;

/**
 * Returns device data for the client, or an error.
 */
public class UnlockClientResponse {

    public String deviceData;
    public ErrorResponse error;
}
