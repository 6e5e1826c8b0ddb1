/*
 * Response to GetNotificationsRecoveryModeRequest carrying a public array of push strings, null
 * until set.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.GetNotificationsRecoveryModeRequest;

public class GetNotificationsRecoveryModeResponse extends DrateRiaResponse<GetNotificationsRecoveryModeRequest> {

    public String[] pushes;

}
