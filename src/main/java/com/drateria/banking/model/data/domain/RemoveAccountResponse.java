package com.drateria.banking.model.data.domain;

/**
 * Returns a response string for the device, or an error.
 */
public class RemoveAccountResponse {
    public ErrorResponse error;
    public String responseForDevice;
}
