package com.drateria.banking.model.data.domain;

/**
 * Holds only the error, if any, from push id registration.
 */
public class RegisterPushServiceIdResponse {
    public ErrorResponse error;
}
