/*
 * Builds the body for the AUTHENTICATION_REQUEST endpoint. Callers fill its four private fields
 * through setters, and the base class's getPayload then writes them to JSON together with the base
 * class's own non-transient fields. The path, content type, timeout and HTTP method all come from
 * the constant that the no-argument constructor passes up.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.RequestAuthenticationResponse;

import java.util.Map;

public class RequestAuthenticationRequest extends DrateRiaRequest<RequestAuthenticationResponse> {

    private String authenticationMode;
    /**
     * Gson writes this map as a nested JSON object, and each Object value is written according to
     * its runtime type.
     */
    private Map<String, Object> extraValues;
    private String memberExternalId;
    private String profileExternalId;


    public RequestAuthenticationRequest() {
        super(VeridiumIDAPIMethod.AUTHENTICATION_REQUEST);
    }

    /**
     * @return can be null
     */
    public String getAuthenticationMode() {
        return authenticationMode;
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
