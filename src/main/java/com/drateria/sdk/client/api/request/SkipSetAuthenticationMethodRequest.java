/*
 * Builds a request for the SKIP_SET_AUTHENTICATION_METHOD endpoint that carries a profile id, an
 * enrollment-tracker id and a method name. Those three public final fields, plus the base class's
 * non-transient fields, form the JSON body.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.SkipSetAuthenticationMethodResponse;

public class SkipSetAuthenticationMethodRequest extends DrateRiaRequest<SkipSetAuthenticationMethodResponse> {

    public final String profileId;
    public final String enrollmentTrackerId;
    public final String name;

    public SkipSetAuthenticationMethodRequest(String profileId, String enrollmentTrackerId, String name) {
        super(VeridiumIDAPIMethod.SKIP_SET_AUTHENTICATION_METHOD);
        this.profileId = profileId;
        this.enrollmentTrackerId = enrollmentTrackerId;
        this.name = name;
    }
}
