/*
 * Inherits everything from SessionResponse, parameterised with RequestAuthenticationRequest;
 * declares no members of its own.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.RequestAuthenticationRequest;
import com.drateria.sdk.client.api.response.session.SessionResponse;

public class RequestAuthenticationResponse extends SessionResponse<RequestAuthenticationRequest> {
}
