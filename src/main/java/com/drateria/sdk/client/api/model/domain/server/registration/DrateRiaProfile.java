/*
 * Profile record: ids, display and login data, credentials, status, three arrays of biometric
 * method names and a map of external values.
 */
package com.drateria.sdk.client.api.model.domain.server.registration;

import java.util.Map;

public class DrateRiaProfile {

    public String id;
    public String[] biometricMethods;
    public String[] availableBiometricMethods;
    public String[] requiredBiometricMethods;
    public String credentialsData;
    public String displayName;
    public String loginData;
    public String profileExternalId;

    public String memberExternalId;
    public String status;

    public Map<String, Object> externalValues;

}
