/*
 * Non-recovery request for RENEW_CLIENT_CERTIFICATE with public, mutable session id and csr
 * fields; the constructor sets only the session id, so csr stays null until it is assigned
 * directly.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.RenewClientCertificateResponse;

public class RenewClientCertificateRequest extends DrateRiaRequest<RenewClientCertificateResponse> {


    public String sessionId;
    public String csr;

    public RenewClientCertificateRequest(String sessionId) {
        super(VeridiumIDAPIMethod.RENEW_CLIENT_CERTIFICATE);
        this.sessionId = sessionId;
    }

}
