package com.drateria.banking.model.data.domain;

/**
 * Carries device data for removing an account.
 */
public class RemoveAccountRequest {
    public String deviceData;
}
