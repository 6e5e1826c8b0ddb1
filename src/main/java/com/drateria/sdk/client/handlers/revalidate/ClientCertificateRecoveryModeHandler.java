/*
 * Signs a recovery-mode request with the stored device key. prepare opens the stored PKCS#12 with
 * the stored password, signs the request's message with SHA256withRSA, and sets the Base64
 * signature and the certificate on the request. Subclasses set their own fields before they call
 * this prepare.
 */
package com.drateria.sdk.client.handlers.revalidate;

import android.util.Base64;

import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.AbstractClientCertificateRecoveryRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;
import com.drateria.sdk.client.handlers.DrateRiaHandler;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.client.util.SSLHelper;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;

/**
 * A recovery-mode call goes with the default certificate, so the device shows who it is by
 * signing the request's message with its own key and sending its certificate (Base64 DER) along.
 */
public class ClientCertificateRecoveryModeHandler<T extends AbstractClientCertificateRecoveryRequest<R>, R extends DrateRiaResponse<T>>
        extends DrateRiaHandler<T, R> {

    public ClientCertificateRecoveryModeHandler(IDrateRiaListener<T, R> listener) {
        super(listener);
    }

    @Override
    public void prepare(DrateRiaClient client, T request) throws Exception {
        IVeridiumIDSDKModel model = client.getModel();
        String password = model.restoreCertificatePassword();
        KeyStore keyStore = SSLHelper.createKeyStore(model.restoreCertificate(), password);
        // Only the first alias the key store lists is used, for both the key and the certificate.
        String alias = keyStore.aliases().nextElement();
        Signature signature = Signature.getInstance("SHA256withRSA");
        // The stored password opens both the key store and its private key entry; a key that is
        // not RSA makes initSign throw.
        signature.initSign((PrivateKey) keyStore.getKey(alias, password.toCharArray()));
        signature.update(request.getSingingMessage());
        // NO_WRAP keeps the Base64 text on one line.
        request.setSignature(Base64.encodeToString(signature.sign(), Base64.NO_WRAP));
        request.setPublicClientCertificate(Base64.encodeToString(keyStore.getCertificate(alias).getEncoded(), Base64.NO_WRAP));
    }
}
