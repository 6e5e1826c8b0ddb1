/*
 * Fieldless request for the GET_SERVER_INFO method; it has no setters, so it is built and sent as
 * is.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetServerInfoResponse;

public class GetServerInfoRequest extends DrateRiaRequest<GetServerInfoResponse> {

    public GetServerInfoRequest() {
        super(VeridiumIDAPIMethod.GET_SERVER_INFO);
    }
}
