package com.drateria.sdk.client.handlers.account.registration;

import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.RegisterAccountRequest;
import com.drateria.sdk.client.api.response.RegisterAccountResponse;
import com.drateria.sdk.client.handlers.DrateRiaHandler;
import com.drateria.sdk.client.listeners.IDrateRiaListener;

/**
 * Sends a new device key's certificate request with the registration; the answer's certificate
 * becomes the device certificate, and the offsets the request was signed with are kept for the
 * device's later requests.
 */
public class RegisterAccountHandler extends DrateRiaHandler<RegisterAccountRequest, RegisterAccountResponse> {

    /**
     * Set in prepare and read in onSuccess, so one handler instance serves one registration at a
     * time. Only the certificate request goes into the registration.
     */
    private String mPrivateKey;

    public RegisterAccountHandler(IDrateRiaListener<RegisterAccountRequest, RegisterAccountResponse> listener) {
        super(listener);
    }

    @Override
    public void prepare(DrateRiaClient client, RegisterAccountRequest request) {
        String[] certificateRequest = newCertificateRequest(client);
        request.getRegisteringDevice().csr = certificateRequest[0];
        mPrivateKey = certificateRequest[1];
    }

    @Override
    protected void onSuccess(DrateRiaClient client, RegisterAccountResponse response) throws Exception {
        // Uses the key made in prepare for this same request. The issued certificate is useless
        // with any other key.
        saveDeviceCertificate(client, mPrivateKey, response.device);
        RegisterAccountRequest request = response.getRequest();
        // the offsets are only on a request that was signed before the device had any
        if (request.getVal1() > 0) {
            client.getModel().setVal12(request.getVal1(), request.getVal2());
        }
    }
}
