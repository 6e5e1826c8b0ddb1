/*
 * Holds the public client certificate and signature shared by recovery-mode requests; subclasses
 * fix their API method through the protected constructor and build their own signing message.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.DrateRiaResponse;

public abstract class AbstractClientCertificateRecoveryRequest<T extends DrateRiaResponse>
        extends DrateRiaRequest<T> {

    private String publicClientCertificate;
    private String signature;

    protected AbstractClientCertificateRecoveryRequest(VeridiumIDAPIMethod veridiumIDAPIMethod) {
        super(veridiumIDAPIMethod);
    }

    public String getPublicClientCertificate() {
        return publicClientCertificate;
    }

    public String getSignature() {
        return signature;
    }

    /**
     * Each subclass returns the bytes to be signed; this class neither signs them nor checks the
     * stored signature against them.
     */
    public abstract byte[] getSingingMessage();

    public void setPublicClientCertificate(String publicClientCertificate) {
        this.publicClientCertificate = publicClientCertificate;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }
}
