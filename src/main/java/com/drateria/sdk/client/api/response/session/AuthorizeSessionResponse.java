/*
 * Ties SessionResponse's fields to AuthorizeSessionRequest; it adds no fields of its own.
 */
package com.drateria.sdk.client.api.response.session;

import com.drateria.sdk.client.api.request.session.AuthorizeSessionRequest;

public class AuthorizeSessionResponse extends SessionResponse<AuthorizeSessionRequest> {
}
