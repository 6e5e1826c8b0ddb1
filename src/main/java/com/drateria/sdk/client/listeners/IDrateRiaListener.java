package com.drateria.sdk.client.listeners;

import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;

/**
 * Receives the outcome of one call to the server, on the client's dispatcher thread.
 */
public interface IDrateRiaListener<T extends DrateRiaRequest, R extends DrateRiaResponse> {

    /**
     * The server answered with no error code.
     */
    void onSuccess(R response);

    /**
     * The call failed: a server error code arrives as a DrateRiaException with that code, a
     * transport or handling failure as its own exception.
     */
    void onFailure(T request, Throwable error);
}
