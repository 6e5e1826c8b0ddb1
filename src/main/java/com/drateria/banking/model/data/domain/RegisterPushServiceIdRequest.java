package com.drateria.banking.model.data.domain;

/**
 * Carries device data for registering a push service id.
 */
public class RegisterPushServiceIdRequest {
    public String deviceData;
}
