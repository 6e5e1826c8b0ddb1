/*
 * Mutable holder pairing a signature string with its authenticator, algorithm and signer; the
 * constructor stores the four arguments as given, with no checks.
 */
package com.drateria.sdk.client.api.model.domain.client.authentication;

public class AuthenticatorSignature {
    public String authenticator;
    public String signature;
    public String algorithm;
    public String signer;


    public AuthenticatorSignature(String authenticator, String signature, String algorithm, String signer) {
        this.authenticator = authenticator;
        this.signature = signature;
        this.algorithm = algorithm;
        this.signer=signer;
    }
}
