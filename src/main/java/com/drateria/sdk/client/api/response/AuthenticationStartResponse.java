/*
 * Response to AuthenticationStartRequest; it inherits all of its fields and behaviour from
 * SessionStatusResponse.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.AuthenticationStartRequest;
import com.drateria.sdk.client.api.response.session.SessionStatusResponse;

public class AuthenticationStartResponse extends SessionStatusResponse<AuthenticationStartRequest> {
}
