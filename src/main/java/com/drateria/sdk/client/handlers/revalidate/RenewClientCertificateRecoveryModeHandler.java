/*
 * Pairs a fresh certificate request with the recovery-mode proof of the old key; on success the
 * new key and its issued certificate replace the stored device certificate.
 */
package com.drateria.sdk.client.handlers.revalidate;

import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.RenewClientCertRecoveryModeRequest;
import com.drateria.sdk.client.api.response.RenewClientCertRecoveryModeResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;

/**
 * Renews the device certificate over the default certificate: the new key's certificate request
 * is signed, with the rest of the message, by the old device key.
 */
public class RenewClientCertificateRecoveryModeHandler
        extends ClientCertificateRecoveryModeHandler<RenewClientCertRecoveryModeRequest, RenewClientCertRecoveryModeResponse> {

    private String mPrivateKey;

    public RenewClientCertificateRecoveryModeHandler(IDrateRiaListener<RenewClientCertRecoveryModeRequest, RenewClientCertRecoveryModeResponse> listener) {
        super(listener);
    }

    @Override
    public void prepare(DrateRiaClient client, RenewClientCertRecoveryModeRequest request) throws Exception {
        String[] certificateRequest = newCertificateRequest(client);
        request.setCsr(certificateRequest[0]);
        mPrivateKey = certificateRequest[1];
        // Runs after the request is set, so the signature computed in the parent is made once the
        // request is in place. The parent still reads the old stored certificate, which is
        // replaced only in onSuccess.
        super.prepare(client, request);
    }

    @Override
    protected void onSuccess(DrateRiaClient client, RenewClientCertRecoveryModeResponse response) throws Exception {
        saveDeviceCertificate(client, mPrivateKey, response.updatedDevice);
    }
}
