/*
 * Request for the AUTHENTICATION_START method, built empty and then filled through setters with
 * the device context, identifiers and free-form extras the call needs. Every field starts null,
 * and nothing here validates or copies what the setters receive.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.AuthenticationStartResponse;
import com.drateria.sdk.client.api.response.DeviceContext;

import java.util.Map;

public class AuthenticationStartRequest extends DrateRiaRequest<AuthenticationStartResponse> {

    private DeviceContext context;

    private String authenticationMode;

    private String memberExternalId;

    private String profileExternalId;

    /**
     * Stored by reference, so entries the caller adds to the map after setExtraValues are seen by
     * this request too.
     */
    private Map<String, Object> extraValues;

    public AuthenticationStartRequest() {
        super(VeridiumIDAPIMethod.AUTHENTICATION_START);
    }

    public String getAuthenticationMode() {
        return authenticationMode;
    }

    public DeviceContext getDeviceContext() {
        return context;
    }

    public Map<String, Object> getExtraValues() {
        return extraValues;
    }

    public String getMemberExternalId() {
        return memberExternalId;
    }

    public String getProfileExternalId() {
        return profileExternalId;
    }

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    /**
     * Fills the same field that getDeviceContext returns, even though the setter and getter names
     * differ.
     */
    public void setAuthenticatorContext(DeviceContext context) {
        this.context = context;
    }

    public void setExtraValues(Map<String, Object> extraValues) {
        this.extraValues = extraValues;
    }

    public void setMemberExternalId(String memberExternalId) {
        this.memberExternalId = memberExternalId;
    }

    public void setProfileExternalId(String profileExternalId) {
        this.profileExternalId = profileExternalId;
    }
}
