package com.drateria.banking.model.data.domain;

/**
 * Device registration response string, or an error of the mobile SDK's type.
 */
public class RegisterAccountResponse {
    public String deviceRegistrationResponse;
    public com.drateria.mobilesdk.model.data.domain.ErrorResponse error;
}
