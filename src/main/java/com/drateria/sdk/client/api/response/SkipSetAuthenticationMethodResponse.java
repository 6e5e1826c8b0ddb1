/*
 * Reports a skipped authentication method setup, adding a mutable public status string.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.SkipSetAuthenticationMethodRequest;

public class SkipSetAuthenticationMethodResponse extends DrateRiaResponse<SkipSetAuthenticationMethodRequest> {
    public String status;
}
