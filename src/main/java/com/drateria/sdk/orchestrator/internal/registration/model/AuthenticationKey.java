package com.drateria.sdk.orchestrator.internal.registration.model;

import java.security.PublicKey;

/**
 * The public half of a key an authenticator made on this device, sent to the server with an
 * authorization so it can check that authenticator's later signatures.
 */
public class AuthenticationKey {

    /**
     * Set once in the constructor. The key is held as the object given, without a copy.
     */
    public final String authenticator;
    public final PublicKey publicKey;

    public AuthenticationKey(String authenticator, PublicKey publicKey) {
        this.authenticator = authenticator;
        this.publicKey = publicKey;
    }
}
