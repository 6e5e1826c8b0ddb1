/*
 * Ties SessionStatusResponse's fields to GetSessionStatusAsyncRequest; it adds no fields of its
 * own.
 */
package com.drateria.sdk.client.api.response.session;

import com.drateria.sdk.client.api.request.session.GetSessionStatusAsyncRequest;

public class GetSessionStatusAsyncResponse extends SessionStatusResponse<GetSessionStatusAsyncRequest> {
}
