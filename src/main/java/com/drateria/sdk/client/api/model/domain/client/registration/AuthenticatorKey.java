/*
 * Packages a public key for registration as Base64 text, together with its signature algorithm and
 * an optional authenticator id. The constructors funnel into the byte-array form, which does the
 * encoding.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import android.util.Base64;

import java.security.PublicKey;
import java.security.spec.X509EncodedKeySpec;

public class AuthenticatorKey {
    public enum Algorithm {
        SHA256withECDSA("EC"),
        SHA256withRSA("RSA");

        private final String alias;

        Algorithm(String alias) {
            this.alias = alias;
        }

        /**
         * Matches "EC" and "RSA" exactly and case-sensitively; any other name, including null or
         * "ec", returns null.
         */
        public static Algorithm fromAlias(String keyAlgorithmName) {
            if ("EC".equals(keyAlgorithmName)) {
                return SHA256withECDSA;
            } else if ("RSA".equals(keyAlgorithmName)) {
                return SHA256withRSA;
            }

            return null;
        }

        public String getAlias() {
            return this.alias;
        }
    }

    public final String authenticator;
    public final String publicKey;
    public final Algorithm algorithm;

    public AuthenticatorKey(PublicKey publicKey, Algorithm algorithm) {
        this(null, publicKey, algorithm);
    }

    public AuthenticatorKey(String authenticatorId, PublicKey publicKey, Algorithm algorithm) {
        // A null publicKey fails here on getEncoded before any field is set.
        this(authenticatorId, publicKey.getEncoded(), algorithm);
    }

    public AuthenticatorKey(String authenticatorId, byte[] publicKeyData, Algorithm algorithm) {
        this.authenticator = authenticatorId;
        // Base64.DEFAULT inserts line breaks in long output and ends with a newline, so the stored
        // text is not one unbroken line.
        this.publicKey = Base64.encodeToString(new X509EncodedKeySpec(publicKeyData).getEncoded(), Base64.DEFAULT);
        this.algorithm = algorithm;
    }

    public static Algorithm autodetectSupportedAlgorithm() {
        // Always returns the EC algorithm; nothing about the device is inspected.
        return Algorithm.SHA256withECDSA;
    }

}
