package com.drateria.banking.model.data.domain;

/**
 * Carries device data for unlocking the client.
 */
public class UnlockClientRequest {
    public String deviceData;
}
