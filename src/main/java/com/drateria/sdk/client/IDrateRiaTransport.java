package com.drateria.sdk.client;

import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.core.http.HttpException;

import java.io.IOException;

/**
 * One HTTPS connection setup to the server: the client certificate it presents and the server
 * key pins it trusts.
 */
public interface IDrateRiaTransport {

    /**
     * Presents the certificate of the Base64 PKCS#12 (opened with the password) from now on, and
     * trusts only a server whose public key SHA-1 (Base64) is one of the pins.
     */
    void setClientAuthCertificate(String certificate, String certificatePass, String[] serverCertHashes) throws Exception;

    /**
     * Changes only the trusted pins, using the same Base64 SHA-1 form. The client certificate in
     * use stays as it is.
     */
    void setServerCertPins(String... serverCertHashes) throws Exception;

    /**
     * Sends the payload to the request's path with its method, content type and read timeout, and
     * returns the body of the HTTP 200 answer.
     *
     * @throws HttpException when the server answers with another HTTP status
     */
    String send(DrateRiaRequest<?> request, String payload) throws IOException, HttpException;
}
