/*
 * Ties SessionStatusResponse's fields to GetSessionStatusRequest; it adds no fields of its own.
 */
package com.drateria.sdk.client.api.response.session;

import com.drateria.sdk.client.api.request.session.GetSessionStatusRequest;

public class GetSessionStatusResponse extends SessionStatusResponse<GetSessionStatusRequest> {
}
