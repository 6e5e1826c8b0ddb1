/*
 * Response to MatchRequest; match is a boxed Boolean, so it can be null as well as true or false.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.MatchRequest;

public class MatchResponse extends DrateRiaResponse<MatchRequest> {

    public Boolean match;

    public String biometricType;

    public String newClientShareData;

    public String sessionStatus;

    public String biometricVersion;

}
