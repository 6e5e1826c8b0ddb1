/*
 * Registration method that combines a biometric template with an authenticator key and exposes
 * both through toMap under two fixed keys.
 */
package com.drateria.sdk.client.api.model.domain.client.registration;

import com.drateria.sdk.model.domain.PackagingFormat;

import java.util.HashMap;
import java.util.Map;

public class BiometricAuthenticatorMethod implements AuthenticationMethod {

    /**
     * Immutable template record holding a version, a packaging format, the biometric data string
     * and a matching-pair tag, all stored as given.
     */
    public static class BiometricTemplate {

        public final String version;
        public final PackagingFormat format;
        public final String biometricData;
        public final String matchingPairTag;

        public BiometricTemplate(final String version,final  PackagingFormat format,final  String biometricData,final String matchingPairTag) {
            this.version = version;
            this.format = format;
            this.biometricData = biometricData;
            this.matchingPairTag = matchingPairTag;
        }
    }

    public final AuthenticatorKey authenticationKey;
    public final BiometricTemplate biometricTemplate;

    public BiometricAuthenticatorMethod(final BiometricTemplate biometricTemplate, final AuthenticatorKey authenticationKey) {
        this.authenticationKey = authenticationKey;
        this.biometricTemplate = biometricTemplate;
    }

    @Override
    public Map<String, Object> toMap() {
        // Builds a new map on each call; the nested objects go in as they are, not flattened, and
        // null fields are stored as null values because HashMap allows them.
        final Map<String, Object> rv = new HashMap<>();
        rv.put("biometricTemplate",biometricTemplate);
        rv.put("authenticationKey",authenticationKey);
        return rv;
    }
}
