package com.drateria.banking.model.data.domain;

/**
 * Carries the username for an account information request.
 */
public class AccountInfoRequest {
    public String username;
}
