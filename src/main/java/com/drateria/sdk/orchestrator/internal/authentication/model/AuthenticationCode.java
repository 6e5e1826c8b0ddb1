/*
 * Carries the outcome of one authentication attempt in public final fields: the result, the
 * authenticator and session ids, signatures, device, behaviour data and device context.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatingDevice;
import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatorSignature;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.client.api.request.uba.BehaviourData;
import com.drateria.sdk.client.api.response.DeviceContext;

import java.util.List;

public class AuthenticationCode {

    public final String                       result;
    public final String                       authenticatorExternalId;
    public final String                       sessionId;
    public final List<AuthenticatorSignature> signatures;
    public final VeridiumBopsLocation location;
    public final AuthenticatingDevice         authenticatingDevice;
    public final BehaviourData                behaviourData;
    public final DeviceContext                context;

    public AuthenticationCode(String result, String authenticatorExternalId, String sessionId, List<AuthenticatorSignature> signatures, AuthenticatingDevice authenticatingDevice, BehaviourData behaviourData, DeviceContext context) {
        this.result = result;
        this.authenticatorExternalId = authenticatorExternalId;
        this.sessionId = sessionId;
        this.signatures = signatures;
        // The location is taken from the context at construction time. A null context gives a null
        // location; otherwise both fields reach the same location object.
        this.location = context != null ? context.location : null;
        this.authenticatingDevice = authenticatingDevice;
        this.behaviourData = behaviourData;
        this.context = context;
    }

}
