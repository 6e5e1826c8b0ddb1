package com.drateria.sdk.client.api.model.domain.server;

/**
 * NONE is a value this enum has that DrateRiaAuthenticationStatus lacks.
 */
public enum DrateRiaAuthenticationResult {
    NONE, AUTHENTICATED, AUTHENTICATED_BY_ADMIN, FAILED, CANCELED
}
