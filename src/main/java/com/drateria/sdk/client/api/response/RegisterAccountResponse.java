/*
 * Carries the outcome of an account registration call: the enrollment tracker id, the account,
 * device and profile, plus two open maps of authentication methods and registration state. All six
 * values are fixed at construction and exposed as public final fields, beside the inherited
 * status, error and raw server text.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaAccount;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaDevice;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.RegisterAccountRequest;

import java.util.Map;

public class RegisterAccountResponse extends DrateRiaResponse<RegisterAccountRequest> {
    public final String enrollmentTrackerId;
    public final DrateRiaAccount account;
    public final DrateRiaDevice device;
    public final DrateRiaProfile profile;
    public final Map<String, Object> authenticationMethods;
    public final Map<String, Object> registrationState;

    /**
     * Stores each argument by reference with no null checks or copying, so callers share the same
     * map instances.
     */
    public RegisterAccountResponse(String enrollmentTrackerId,
                                   DrateRiaAccount account,
                                   DrateRiaDevice device,
                                   DrateRiaProfile profile,
                                   Map<String, Object> authenticationMethods,
                                   Map<String, Object> registrationState) {
        this.enrollmentTrackerId = enrollmentTrackerId;
        this.account = account;
        this.device = device;
        this.profile = profile;
        this.authenticationMethods = authenticationMethods;
        this.registrationState = registrationState;
    }
}
