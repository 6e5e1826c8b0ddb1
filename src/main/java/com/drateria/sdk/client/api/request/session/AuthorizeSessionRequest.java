/*
 * Mutable request body for authorizing a session. Callers fill its public fields directly. The
 * no-argument constructor binds it to the AUTHENTICATION_RESPONSE method, while the other
 * constructor sends the same payload under a method the caller picks. The generic parameter ties
 * it to AuthorizeSessionResponse.
 */
package com.drateria.sdk.client.api.request.session;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatingDevice;
import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatorSignature;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.client.api.model.domain.client.registration.AuthenticatorKey;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaAuthenticationStatus;
import com.drateria.sdk.client.api.model.domain.server.biometrics.DrateRiaBiometricStatus;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.request.uba.BehaviourData;
import com.drateria.sdk.client.api.response.DeviceContext;
import com.drateria.sdk.client.api.response.session.AuthorizeSessionResponse;

import java.util.List;

public class AuthorizeSessionRequest extends DrateRiaRequest<AuthorizeSessionResponse> {

    public String authenticationMode;
    public String sessionId;
    public AuthenticatingDevice authenticatingDevice;
    public String extraValues;
    public DeviceContext context;

    /**
     * The status the client reports, set alongside the signatures and biometric statuses below;
     * every field starts as null until assigned.
     */
    public DrateRiaAuthenticationStatus result;
    public String pin;

    public AuthenticatorSignature[] signatures;
    public DrateRiaBiometricStatus[] biometricMethods;

    public VeridiumBopsLocation location;

    public List<AuthenticatorKey> authenticatorsKeys;

    public BehaviourData behaviourData;

    public AuthorizeSessionRequest() {
        super(VeridiumIDAPIMethod.AUTHENTICATION_RESPONSE);
    }

    /**
     * Reuses the same field set for another API method passed by the caller.
     */
    public AuthorizeSessionRequest(VeridiumIDAPIMethod method) {
        super(method);
    }
}
