/*
 * Ties SessionResponse's fields to ChooseAuthenticationRequest; it adds no fields of its own.
 */
package com.drateria.sdk.client.api.response.session;

import com.drateria.sdk.client.api.request.session.ChooseAuthenticationRequest;

public class ChooseAuthenticationResponse extends SessionResponse<ChooseAuthenticationRequest> {
}
