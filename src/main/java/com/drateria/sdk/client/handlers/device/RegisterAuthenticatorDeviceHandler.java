/*
 * Gives a device joining an existing account its own key. prepare generates the key pair and puts
 * the certificate request on the request. onSuccess, run by the base handler only on an answer
 * with no error code, turns the issued certificate and the kept private key into the stored device
 * certificate, then stores the signing offsets.
 */
package com.drateria.sdk.client.handlers.device;

import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.RegisterAuthenticatorDeviceRequest;
import com.drateria.sdk.client.api.response.RegisterAuthenticatorDeviceResponse;
import com.drateria.sdk.client.handlers.DrateRiaHandler;
import com.drateria.sdk.client.listeners.IDrateRiaListener;

/**
 * The same as an account registration, for a device joining an existing account.
 */
public class RegisterAuthenticatorDeviceHandler extends DrateRiaHandler<RegisterAuthenticatorDeviceRequest, RegisterAuthenticatorDeviceResponse> {

    /**
     * Set in prepare and read in onSuccess, so each call needs its own handler instance.
     */
    private String mPrivateKey;

    public RegisterAuthenticatorDeviceHandler(IDrateRiaListener<RegisterAuthenticatorDeviceRequest, RegisterAuthenticatorDeviceResponse> listener) {
        super(listener);
    }

    @Override
    public void prepare(DrateRiaClient client, RegisterAuthenticatorDeviceRequest request) {
        String[] certificateRequest = newCertificateRequest(client);
        request.getRegisteringDevice().csr = certificateRequest[0];
        mPrivateKey = certificateRequest[1];
    }

    @Override
    protected void onSuccess(DrateRiaClient client, RegisterAuthenticatorDeviceResponse response) throws Exception {
        // Throws when the certificate cannot be put on the connection; handleResponse turns that
        // into a listener failure.
        saveDeviceCertificate(client, mPrivateKey, response.getDevice());
        RegisterAuthenticatorDeviceRequest request = response.getRequest();
        // the offsets are only on a request that was signed before the device had any
        if (request.getInitialVal1() > 0) {
            client.getModel().setVal12(request.getInitialVal1(), request.getInitialVal2());
        }
    }
}
