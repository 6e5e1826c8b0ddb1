/*
 * Turns an authenticator's signed result, delivered in an Android Bundle, into one of three shapes
 * chosen by authenticator name. "PIN" gives a signature plus the PIN code, "CERTIFICATE" gives a
 * signature, encoded certificate bytes and an algorithm, and any other name gives signed
 * transaction text plus a user-authentication flag. The one-argument fromBundle finds the nested
 * authentication-data bundle, takes its first key as the name and hands that key's sub-bundle to
 * the name-based fromBundle. The encoded getters render the stored bytes as Base64 for transport.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

import android.os.Bundle;
import android.util.Base64;

import com.drateria.sdk.authenticator.pin.PinAuthenticatorResponse;

import java.util.Iterator;
import java.util.Set;

public class AuthenticatorAssertionResponse {

    private final String name;
    private final byte[] signature;
    private final boolean isKeyBiometricProtected;
    private final String pinCode;
    private final byte[] publicKey;
    private final String algorithm;

    /**
     * Used only by the generic branch; PIN code, algorithm and public key stay null.
     */
    private AuthenticatorAssertionResponse(String name, byte[] signature, boolean isKeyBiometricProtected) {
        this.name = name;
        this.signature = signature;
        this.isKeyBiometricProtected = isKeyBiometricProtected;
        this.pinCode = null;
        this.algorithm = null;
        this.publicKey = null;
    }

    /**
     * PIN shape: the biometric flag is false, and there is no key or algorithm.
     */
    public AuthenticatorAssertionResponse(String name, byte[] signature, String pinCode) {
        this.name = name;
        this.signature = signature;
        this.pinCode = pinCode;
        this.isKeyBiometricProtected = false;
        this.algorithm = null;
        this.publicKey = null;
    }

    /**
     * Certificate shape: the publicKey field holds whatever bytes the certificate entry carried.
     */
    public AuthenticatorAssertionResponse(String name, byte[] signature, byte[] publicKey, String algorithm) {
        this.name = name;
        this.signature = signature;
        this.pinCode = null;
        this.isKeyBiometricProtected = false;
        this.algorithm = algorithm;
        this.publicKey = publicKey;
    }

    /**
     * Returns null when the bundle is null, when it has no authentication-data entry, or when that
     * entry has no keys.
     */
    public static AuthenticatorAssertionResponse fromBundle(Bundle bundle) {
        Bundle authenticationDataBundle = null;
        if (bundle != null) {
            authenticationDataBundle = bundle
                    .getBundle("com.drateria.sdk.AUTHENTICATION_DATA");
        }
        if (authenticationDataBundle == null) {
            return null;
        }
        Set<String> keys = authenticationDataBundle.keySet();
        Iterator<String> iterator = keys.iterator();
        // If several authenticators are present, only the one the key set's iterator yields first
        // is parsed.
        if (iterator.hasNext()) {
            String name = iterator.next();
            // The sub-bundle may be null here and is passed on unchanged.
            Bundle authenticationDataToBeSignedBundle = authenticationDataBundle.getBundle(name);
            return fromBundle(name, authenticationDataToBeSignedBundle);
        }
        return null;
    }

    public static AuthenticatorAssertionResponse fromBundle(String name, Bundle bundle) {

        AuthenticatorAssertionResponse response = null;

        // Names match exactly and case-sensitively; a null name falls through to the generic
        // branch.
        if ("PIN".equals(name)) {
            PinAuthenticatorResponse pinAuthenticatorResponse =
                    PinAuthenticatorResponse.fromBundle(bundle);
            response = new AuthenticatorAssertionResponse(name,
                    pinAuthenticatorResponse.getSignedData(),
                    pinAuthenticatorResponse.getPinCode());
        } else if ("CERTIFICATE".equals(name)) {
            // The bundle must be non-null here, and certificate data sits one level deeper under
            // its own response key, which must also be present before the reads below.
            Bundle certificateAuthenticatorResponseBundle =
                    bundle.getBundle("com.drateria.sdk.authenticator.certificate.RESPONSE");
            byte[] publicKeyEncoded  = certificateAuthenticatorResponseBundle.getByteArray("com.drateria.sdk.authenticator.certificate.CERTIFICATE");
            byte[] signedData = certificateAuthenticatorResponseBundle.getByteArray("com.drateria.sdk.authenticator.certificate.SIGNED_DATA");
            String algorithm = certificateAuthenticatorResponseBundle.getString("com.drateria.sdk.authenticator.certificate.ALGORITHM");
            response = new AuthenticatorAssertionResponse(name, signedData, publicKeyEncoded, algorithm);
        } else {
            // Generic branch: the bundle must be non-null. The signature is the signed transaction
            // text, and the user-authentication flag defaults to false when absent and is stored
            // as isKeyBiometricProtected.
            byte[] signedTransactionText =
                    bundle.getByteArray("com.drateria.sdk.SIGNED_TRANSACTION_TEXT");
            boolean isUserAuthenticationRequired = bundle.getBoolean(
                    "com.drateria.sdk.IS_USER_AUTHENTICATION_REQUIRED", false);
            response = new AuthenticatorAssertionResponse(name, signedTransactionText,
                    isUserAuthenticationRequired);
        }

        return response;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public String getName() {
        return name;
    }

    public String getPinCode() {
        return pinCode;
    }

    public byte[] getPublicKey() {
        return publicKey;
    }

    public byte[] getSignature() {
        return signature;
    }

    public boolean isKeyBiometricProtected() {
        return isKeyBiometricProtected;
    }

    /**
     * NO_WRAP produces a single Base64 line with no trailing newline. Missing bytes give null
     * rather than an empty string.
     */
    public String getEncodedPublicKey() {
        if (this.publicKey == null) {
            return null;
        }
        return Base64.encodeToString(this.publicKey, Base64.NO_WRAP);
    }

    /**
     * Same encoding rule as getEncodedPublicKey, applied to the signature.
     */
    public String getEncodedSignature() {
        if (this.signature == null) {
            return null;
        }
        return Base64.encodeToString(this.signature, Base64.NO_WRAP);
    }

    @Override
    public String toString() {
        // Leaves out the signature, PIN code and key, showing only the name and the protection
        // flag.
        return "AuthenticatorAssertionResponse{" +
                "name='" + name + '\'' +
                ", protected=" + isKeyBiometricProtected + '}';
    }
}
