/*
 * Mutable bean for the UPDATE_PROFILE endpoint. Callers fill the profile id, biometric method
 * names, credentials, registration mode and extra values through setters, and the base class's
 * getPayload writes each of them to JSON. Getters return the stored references, so changes made to
 * a returned array or map show up in the next payload.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.UpdateProfileResponse;

import java.util.Map;

public class UpdateProfileRequest extends DrateRiaRequest<UpdateProfileResponse> {

    private String profileId;
    private String[] biometricMethods;
    private String credentials;
    private String registrationMode;
    /**
     * Gson writes this map as a nested JSON object, and each value is written according to its
     * runtime type.
     */
    private Map<String, Object> extraValues;

    public UpdateProfileRequest() {
        super(VeridiumIDAPIMethod.UPDATE_PROFILE);
    }

    public String[] getBiometricMethods() {
        return biometricMethods;
    }

    public String getCredentials() {
        return credentials;
    }

    public Map<String, Object> getExtraValues() {
        return extraValues;
    }

    public String getProfileId() {
        return profileId;
    }

    public String getRegistrationMode() {
        return registrationMode;
    }

    public void setBiometricMethods(String[] biometricMethods) {
        this.biometricMethods = biometricMethods;
    }

    public void setCredentials(String credentials) {
        this.credentials = credentials;
    }

    public void setExtraValues(Map<String, Object> extraValues) {
        this.extraValues = extraValues;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setRegistrationMode(String registrationMode) {
        this.registrationMode = registrationMode;
    }
}
