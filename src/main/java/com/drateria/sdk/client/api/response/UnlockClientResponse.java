/*
 * Unlock result adding two mutable public strings: a certificate password and certificate status.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.UnlockClientRequest;

/**
 * Unlock Client Response
 */
public class UnlockClientResponse extends DrateRiaResponse<UnlockClientRequest> {

    public String certificatePassword;
    public String deviceCertificateStatus;

}
