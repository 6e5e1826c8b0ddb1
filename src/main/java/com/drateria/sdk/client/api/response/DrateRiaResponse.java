package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.DrateRiaServerError;
import com.drateria.sdk.client.api.request.DrateRiaRequest;

/**
 * Response data from DrateRia Remote Server
 */
public class DrateRiaResponse<DrateRiaRequestType extends DrateRiaRequest> {

    /**
     * The base for all responses; the type parameter ties each response to the request type that
     * produced it.
     */
    public String deviceStatus;

    /**
     * Information about the error when the API call is not successful
     */
    public DrateRiaServerError error;

    public String remoteServerResponse;

    /**
     * Not part of the response from Remote Server but part of the Client response
     */
    private transient DrateRiaRequestType request;


    /**
     * Get the Request that originated this response
     *
     * @return the original request
     */
    public DrateRiaRequestType getRequest() {
        return this.request;
    }

    /**
     * Set the original object request
     *
     * @param request the original DrateRiaRequest
     */
    public void setRequest(DrateRiaRequestType request) {
        this.request = request;
    }

}
