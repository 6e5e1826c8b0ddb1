/*
 * Request for REENROLL_AUTHENTICATION_METHOD whose profile id and profile information are fixed at
 * construction.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.model.domain.client.registration.ProfileInformation;
import com.drateria.sdk.client.api.response.ReenrollAuthenticationMethodResponse;

public class ReenrollAuthenticationMethodRequest extends DrateRiaRequest<ReenrollAuthenticationMethodResponse> {

    /**
     * Public final fields with no setters, so the constructor is the only place they are set, and
     * it accepts null for either.
     */
    public final String profileId;
    public final ProfileInformation profileInformation;

    public ReenrollAuthenticationMethodRequest(String profileId, ProfileInformation profileInformation) {
        super(VeridiumIDAPIMethod.REENROLL_AUTHENTICATION_METHOD);
        this.profileId = profileId;
        this.profileInformation = profileInformation;
    }

}
