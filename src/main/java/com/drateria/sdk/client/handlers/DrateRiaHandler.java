package com.drateria.sdk.client.handlers;

import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaServerError;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaDevice;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.util.VeridiumCSRUtil;

/**
 * Takes one call's outcome to its listener. Subclasses fill in the request before it is sent and
 * act on a successful answer before the listener hears of it.
 */
public class DrateRiaHandler<T extends DrateRiaRequest<R>, R extends DrateRiaResponse<T>> {

    protected final IDrateRiaListener<T, R> listener;

    public DrateRiaHandler(IDrateRiaListener<T, R> listener) {
        this.listener = listener;
    }

    /**
     * Runs on the dispatcher thread after the request was signed and before it is serialised.
     */
    public void prepare(DrateRiaClient client, T request) throws Exception {
    }

    /**
     * A server error code goes to the listener as a DrateRiaException with that code; any other
     * answer goes through onSuccess to the listener.
     */
    public final void handleResponse(DrateRiaClient client, R response) {
        DrateRiaServerError error = response.error;
        // No error object, or one with code NO_ERROR, counts as success.
        if (error != null && error.getErrorCode() != DrateRiaServerError.NO_ERROR) {
            handleFailure(response.getRequest(), new DrateRiaException(error.getErrorCode(), error.getErrorDescription()));
            return;
        }
        try {
            // If onSuccess throws, the listener gets only the failure. It hears of each answer
            // exactly once.
            onSuccess(client, response);
        } catch (Exception e) {
            handleFailure(response.getRequest(), e);
            return;
        }
        listener.onSuccess(response);
    }

    public void handleFailure(T request, Throwable error) {
        listener.onFailure(request, error);
    }

    /**
     * Does nothing by default. An exception thrown here turns the answer into a failure.
     */
    protected void onSuccess(DrateRiaClient client, R response) throws Exception {
    }

    /**
     * A new device key and its certificate request: the PEM request and the PEM private key.
     */
    protected static String[] newCertificateRequest(DrateRiaClient client) {
        // Index 0 is the PEM request and index 1 the PEM private key; callers rely on that order.
        return VeridiumCSRUtil.generateCSR(client.getModel().getAndroidUID(), "CLIENT-DEVICE", "DrateRia");
    }

    /**
     * Keeps the certificate the server issued for the key (as a PKCS#12 under the password it
     * gave) and puts it on the connection.
     */
    protected static void saveDeviceCertificate(DrateRiaClient client, String privateKey, DrateRiaDevice device) throws Exception {
        // One password protects the PKCS#12 and is stored beside it, as restoreCertificatePassword
        // returns it.
        String certificate = VeridiumCSRUtil.generateP12(privateKey, device.clientCertificate, device.clientCertificatePassword);
        IVeridiumIDSDKModel model = client.getModel();
        // The certificate is stored before unlockSSL is tried. If unlockSSL returns false, the
        // exception below reaches the listener as a failure.
        model.storeCertificate(certificate, device.clientCertificatePassword);
        if (!client.unlockSSL(certificate, device.clientCertificatePassword)) {
            throw new IllegalStateException("The device certificate cannot be used");
        }
    }
}
