/*
 * Response to GetNotificationsRequest carrying one public array of push strings.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.GetNotificationsRequest;

public class GetNotificationsResponse extends DrateRiaResponse<GetNotificationsRequest> {

    public String[] pushes;

}
