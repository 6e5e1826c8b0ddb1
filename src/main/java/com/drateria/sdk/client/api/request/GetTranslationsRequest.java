/*
 * Fieldless request for the GET_TRANSLATIONS method; it has no setters, so it is built and sent as
 * is.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetTranslationsResponse;

public class GetTranslationsRequest extends DrateRiaRequest<GetTranslationsResponse> {

    public GetTranslationsRequest() {
        super(VeridiumIDAPIMethod.GET_TRANSLATIONS);
    }
}
