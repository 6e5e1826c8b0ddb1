package com.drateria.banking.model.data.domain;

/**
 * Profile registration response string, or an error of the mobile SDK's type.
 */
public class RegisterProfileResponse {
    public String profileRegistrationResponse;
    public com.drateria.mobilesdk.model.data.domain.ErrorResponse error;
}
