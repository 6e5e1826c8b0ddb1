/*
 * Recovery-mode request for RENEW_CLIENT_CERT_RECOVERY_MODE with a fixed session id and a CSR set
 * afterwards.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.RenewClientCertRecoveryModeResponse;

import java.nio.charset.StandardCharsets;

public class RenewClientCertRecoveryModeRequest extends
        AbstractClientCertificateRecoveryRequest<RenewClientCertRecoveryModeResponse> {

    private final String sessionId;
    private String csr;

    public RenewClientCertRecoveryModeRequest(String sessionId) {
        super(VeridiumIDAPIMethod.RENEW_CLIENT_CERT_RECOVERY_MODE);
        this.sessionId = sessionId;
    }

    public String getSessionId() {
        return sessionId;
    }

    @Override
    public byte[] getSingingMessage() {
        // Concatenates device id, session id and csr in that order, then encodes as UTF-8; call
        // setCsr before this, since an unset csr is appended as the text null.
        return (getDeviceId() + sessionId + csr).getBytes(StandardCharsets.UTF_8);
    }

    public void setCsr(String csr) {
        this.csr = csr;
    }
}
