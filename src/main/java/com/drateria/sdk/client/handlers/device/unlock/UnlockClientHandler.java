/*
 * Reopens a locked client. prepare sends the password stored on the device, and onSuccess puts the
 * stored certificate on the connection with the password the server answers with. The base handler
 * runs both steps, and onSuccess runs only for an answer with no error code.
 */
package com.drateria.sdk.client.handlers.device.unlock;

import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.UnlockClientRequest;
import com.drateria.sdk.client.api.response.UnlockClientResponse;
import com.drateria.sdk.client.handlers.DrateRiaHandler;
import com.drateria.sdk.client.listeners.IDrateRiaListener;

/**
 * Asks the server for the password of the stored device certificate, showing the one the device
 * knows, and puts the certificate on the connection.
 */
public class UnlockClientHandler extends DrateRiaHandler<UnlockClientRequest, UnlockClientResponse> {

    public UnlockClientHandler(IDrateRiaListener<UnlockClientRequest, UnlockClientResponse> listener) {
        super(listener);
    }

    @Override
    public void prepare(DrateRiaClient client, UnlockClientRequest request) {
        // Read from the model at send time, so the request carries whatever password is stored
        // then.
        request.setPassword(client.getModel().restoreCertificatePassword());
    }

    @Override
    protected void onSuccess(DrateRiaClient client, UnlockClientResponse response) {
        IVeridiumIDSDKModel model = client.getModel();
        String certificate = model.restoreCertificate();
        // Unlocking comes before storing, so a password that does not open the certificate is
        // never saved; the exception reaches the listener as a failure through handleResponse.
        if (!client.unlockSSL(certificate, response.certificatePassword)) {
            throw new IllegalStateException("The device certificate cannot be used");
        }
        model.storeCertificate(certificate, response.certificatePassword);
    }
}
