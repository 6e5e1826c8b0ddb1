package com.drateria.banking.model.data.domain;

/**
 * Pairs user account and profile external ids with device registration data.
 */
public class RegisterProfileRequest {
    public String userAccountId;
    public String deviceRegistrationData;
    public String profileExternalId;
}
