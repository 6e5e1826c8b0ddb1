/*
 * Takes a session-binding call's outcome to its listener; it adds no preparation or success step,
 * so the base handler's routing applies unchanged.
 */
package com.drateria.sdk.client.handlers;

import com.drateria.sdk.client.api.request.session.BindSessionRequest;
import com.drateria.sdk.client.api.response.session.BindSessionResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;

public class BindSessionHandler extends DrateRiaHandler<BindSessionRequest, BindSessionResponse> {

    public BindSessionHandler(IDrateRiaListener<BindSessionRequest, BindSessionResponse> listener) {
        super(listener);
    }
}
