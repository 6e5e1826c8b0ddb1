/*
 * Ties SessionResponse's fields to GetSessionRequest; it adds no fields of its own.
 */
package com.drateria.sdk.client.api.response.session;

import com.drateria.sdk.client.api.request.session.GetSessionRequest;

public class GetSessionResponse extends SessionResponse<GetSessionRequest> {
}
