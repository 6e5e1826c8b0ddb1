package com.drateria.sdk.client.api.model.domain.server;

/**
 * Holds three of the outcomes DrateRiaAuthenticationResult also names, without NONE or
 * AUTHENTICATED_BY_ADMIN.
 */
public enum DrateRiaAuthenticationStatus {
    AUTHENTICATED, CANCELED, FAILED
}
