/*
 * Immutable response to ReenrollAuthenticationMethodRequest, fixing the tracker id, the profile
 * and the authentication-method map at construction.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.request.ReenrollAuthenticationMethodRequest;

import java.util.Map;

public class ReenrollAuthenticationMethodResponse extends DrateRiaResponse<ReenrollAuthenticationMethodRequest> {

    public final String enrollmentTrackerId;

    public final DrateRiaProfile profile;

    public final Map<String, Object> authenticationMethods;

    /**
     * The first parameter is named trackingTokenId but is stored in enrollmentTrackerId; the map
     * is kept by reference, not copied.
     */
    public ReenrollAuthenticationMethodResponse(String trackingTokenId, DrateRiaProfile profile, Map<String, Object> authenticationMethods) {
        this.enrollmentTrackerId = trackingTokenId;
        this.profile = profile;
        this.authenticationMethods = authenticationMethods;
    }
}
