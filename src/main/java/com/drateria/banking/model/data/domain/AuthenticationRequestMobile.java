package com.drateria.banking.model.data.domain;

/**
 * Carries device data as one string for mobile authentication.
 */
public class AuthenticationRequestMobile {
    public String deviceData;
}
