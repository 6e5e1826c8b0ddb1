/*
 * Fieldless request for the GET_NOTIFICATIONS method; everything it sends comes from the inherited
 * DrateRiaRequest state.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetNotificationsResponse;

public class GetNotificationsRequest extends DrateRiaRequest<GetNotificationsResponse> {

    public GetNotificationsRequest() {
        super(VeridiumIDAPIMethod.GET_NOTIFICATIONS);
    }
}
