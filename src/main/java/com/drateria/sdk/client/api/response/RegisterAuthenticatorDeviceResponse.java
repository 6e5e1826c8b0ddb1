/*
 * Holds the result of registering an authenticator device: tracker id, account, device, profile
 * and two maps for authentication methods and registration state. Values are set once through the
 * constructor and read through getters, and toString renders them all for logging.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaAccount;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaDevice;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.RegisterAuthenticatorDeviceRequest;

import java.util.Map;

/**
 * Register Authenticator Device Response
 */
public class RegisterAuthenticatorDeviceResponse extends DrateRiaResponse<RegisterAuthenticatorDeviceRequest> {

    private final String enrollmentTrackerId;
    private final DrateRiaAccount account;
    private final DrateRiaDevice device;
    private final DrateRiaProfile profile;
    private final Map<String, Object> authenticationMethods;
    private final Map<String, Object> registrationState;


    /**
     * Keeps each argument as passed; nothing is validated or copied, so null values and later
     * changes to the maps show up through the getters.
     */
    public RegisterAuthenticatorDeviceResponse(String enrollmentTrackerId, DrateRiaAccount account, DrateRiaDevice device,
                                               DrateRiaProfile profile, Map<String, Object> authenticationMethods, Map<String, Object> registrationState) {
        this.enrollmentTrackerId = enrollmentTrackerId;
        this.account = account;
        this.device = device;
        this.profile = profile;
        this.authenticationMethods = authenticationMethods;
        this.registrationState = registrationState;
    }

    @Override
    public String toString() {
        // Lists the six fields, then appends super.toString(); DrateRiaResponse does not override
        // it, so the tail is Object's class-name-and-hash text rather than the inherited error or
        // status fields.
        return "RegisterAuthenticatorResponse{" +
                "enrollmentTrackerId='" + enrollmentTrackerId + '\'' +
                ", account=" + account +
                ", device=" + device +
                ", profile=" + profile +
                ", authenticationMethods=" + authenticationMethods +
                ", registrationState=" + registrationState +
                "} " + super.toString();
    }

    public DrateRiaAccount getAccount() {
        return account;
    }

    /**
     * Returns the stored map itself, so edits by the caller change this response.
     */
    public Map<String, Object> getAuthenticationMethods() {
        return authenticationMethods;
    }

    public DrateRiaDevice getDevice() {
        return device;
    }

    public String getEnrollmentTrackerId() {
        return enrollmentTrackerId;
    }

    public DrateRiaProfile getProfile() {
        return profile;
    }

    public Map<String, Object> getRegistrationState() {
        return registrationState;
    }

}
