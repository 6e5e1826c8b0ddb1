/*
 * Ties SessionResponse's fields to BindSessionRequest; it adds no fields of its own.
 */
package com.drateria.sdk.client.api.response.session;

import com.drateria.sdk.client.api.request.session.BindSessionRequest;

public class BindSessionResponse extends SessionResponse<BindSessionRequest> {
}
