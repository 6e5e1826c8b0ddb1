/*
 * Renews the device certificate over the current connection. prepare puts a fresh key's
 * certificate request on the request, and onSuccess turns the server's certificate and the kept
 * private key into the stored device certificate.
 */
package com.drateria.sdk.client.handlers.revalidate;

import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.RenewClientCertificateRequest;
import com.drateria.sdk.client.api.response.RenewClientCertificateResponse;
import com.drateria.sdk.client.handlers.DrateRiaHandler;
import com.drateria.sdk.client.listeners.IDrateRiaListener;

/**
 * Sends a new device key's certificate request; the renewed certificate becomes the device
 * certificate.
 */
public class RenewClientCertificateHandler extends DrateRiaHandler<RenewClientCertificateRequest, RenewClientCertificateResponse> {

    /**
     * Holds the new private key from prepare until onSuccess; a failed call leaves the stored
     * certificate untouched.
     */
    private String mPrivateKey;

    public RenewClientCertificateHandler(IDrateRiaListener<RenewClientCertificateRequest, RenewClientCertificateResponse> listener) {
        super(listener);
    }

    @Override
    public void prepare(DrateRiaClient client, RenewClientCertificateRequest request) {
        String[] certificateRequest = newCertificateRequest(client);
        request.csr = certificateRequest[0];
        mPrivateKey = certificateRequest[1];
    }

    @Override
    protected void onSuccess(DrateRiaClient client, RenewClientCertificateResponse response) throws Exception {
        saveDeviceCertificate(client, mPrivateKey, response.updatedDevice);
    }
}
