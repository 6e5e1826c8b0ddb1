/*
 * Immutable request for the CHOOSE_AUTHENTICATION_METHOD call: the session id, the id of the
 * chosen choice command and the device context are fixed at construction and exposed as final
 * public fields.
 */
package com.drateria.sdk.client.api.request.session;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.DeviceContext;
import com.drateria.sdk.client.api.response.session.ChooseAuthenticationResponse;

public class ChooseAuthenticationRequest extends DrateRiaRequest<ChooseAuthenticationResponse> {

    public final String sessionId;
    public final String choiceCommandId;
    public final DeviceContext context;

    public ChooseAuthenticationRequest(String sessionId, String choiceCommandId, DeviceContext context) {
        // The method is fixed here; no constructor accepts another one.
        super(VeridiumIDAPIMethod.CHOOSE_AUTHENTICATION_METHOD);
        this.sessionId = sessionId;
        this.choiceCommandId = choiceCommandId;
        this.context = context;
    }
}
