/*
 * Response to GetTranslationsRequest holding a single public string-to-string map named messages.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.GetTranslationsRequest;

import java.util.Map;

public class GetTranslationsResponse extends DrateRiaResponse<GetTranslationsRequest> {

    public Map<String, String> messages;

}
