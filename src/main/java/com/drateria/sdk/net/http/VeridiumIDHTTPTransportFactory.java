/*
 * Builds HTTP transports bound to one base URL. A transport has no HTTP client until
 * setServerCertPins or setClientAuthCertificate runs, and send needs one of them to have run
 * first. Each of those calls rebuilds the whole client from the current key managers and trust
 * manager, so a client certificate set earlier is kept when only the pins change. send derives a
 * per-request client carrying that request's read timeout, calls base URL plus "/" plus the API
 * path, and returns the body text only on status 200. PinningTrustManager judges the server by
 * comparing the leaf key's hash against the configured pins.
 */
package com.drateria.sdk.net.http;

import android.util.Base64;

import com.drateria.sdk.client.IDrateRiaTransport;
import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.util.SSLHelper;
import com.drateria.sdk.core.http.HttpException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Makes the client's transports: OkHttp over TLS, presenting a PKCS#12 client certificate and
 * trusting the server by the SHA-1 of its public key.
 */
public class VeridiumIDHTTPTransportFactory {

    public IDrateRiaTransport createTransport(String url) {
        return new HttpTransport(url);
    }

    private static final class HttpTransport implements IDrateRiaTransport {

        private final String mUrl;
        /**
         * Set by setClientAuthCertificate and reused by every later setServerCertPins, so changing
         * the pins alone keeps presenting the same client certificate.
         */
        private KeyManagerFactory mKeyManagers;
        /**
         * Replaced whole under the transport's lock but read without it in send; volatile makes
         * each new client visible to sending threads.
         */
        private volatile OkHttpClient mHttpClient;

        HttpTransport(String url) {
            mUrl = url;
        }

        @Override
        public synchronized void setClientAuthCertificate(String certificate, String certificatePass,
                                                          String[] serverCertHashes) throws Exception {
            KeyStore keyStore = SSLHelper.createKeyStore(certificate, certificatePass);
            KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            // The key managers are opened with the same password as the key store, so the private
            // key must use that password too.
            keyManagers.init(keyStore, certificatePass.toCharArray());
            mKeyManagers = keyManagers;
            // Rebuilds the HTTP client so the new key managers take effect; passing null or no
            // hashes falls back to the platform's trust store.
            setServerCertPins(serverCertHashes);
        }

        /**
         * With no pins the platform's trusted CAs decide.
         */
        @Override
        public synchronized void setServerCertPins(String... serverCertHashes) throws Exception {
            X509TrustManager trustManager;
            if (serverCertHashes == null || serverCertHashes.length == 0) {
                TrustManagerFactory trustManagers = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null key store makes the factory use the system's CA certificates; the first
                // trust manager it returns is taken as the X509 one.
                trustManagers.init((KeyStore) null);
                trustManager = (X509TrustManager) trustManagers.getTrustManagers()[0];
            } else {
                trustManager = new PinningTrustManager(serverCertHashes);
            }
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Without a client certificate no key managers are given, so none is presented to the
            // server.
            sslContext.init(mKeyManagers != null ? mKeyManagers.getKeyManagers() : null,
                    new TrustManager[]{trustManager}, null);
            // Each call replaces the client outright, so settings from a previous call do not
            // carry over.
            mHttpClient = new OkHttpClient.Builder()
                    .sslSocketFactory(sslContext.getSocketFactory(), trustManager)
                    .build();
        }

        @Override
        public String send(DrateRiaRequest<?> request, String payload) throws IOException, HttpException {
            // The API path follows a slash, e.g. base "a/b" with path "c" gives "a/b/c".
            Request.Builder builder = new Request.Builder().url(mUrl + "/" + request.getApiPath());
            // GET carries no body, so the content type goes in a header; every other method is
            // sent as POST with the payload as UTF-8 bytes, so payload must be non-null there.
            if (request.getMethod() == VeridiumIDAPIMethod.HttpMethod.GET) {
                builder.get().header("Content-Type", request.getApiContentType());
            } else {
                builder.post(RequestBody.create(payload.getBytes(StandardCharsets.UTF_8),
                        MediaType.get(request.getApiContentType())));
            }
            // newBuilder keeps the base client's TLS setup and connection pool and only changes
            // the read timeout, given in milliseconds, for this request.
            OkHttpClient httpClient = mHttpClient.newBuilder()
                    .readTimeout(request.getRequestReadTimeout(), TimeUnit.MILLISECONDS)
                    .build();
            // try-with-resources closes the response, and with it the connection, on the error
            // path as well.
            try (Response response = httpClient.newCall(builder.build()).execute()) {
                // Only 200 counts as success; any other code, 204 included, throws HttpException
                // with the code and reason phrase.
                if (response.code() != 200) {
                    throw new HttpException(response.code(), response.message());
                }
                return response.body().string();
            }
        }
    }

    /**
     * Trusts a server whose leaf certificate's public key has one of the pins: Base64 of the
     * SHA-1 over its SubjectPublicKeyInfo.
     */
    private static final class PinningTrustManager implements X509TrustManager {

        private final String[] mPins;

        PinningTrustManager(String[] pins) {
            mPins = pins;
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            String pin;
            try {
                // Only the leaf certificate, chain[0], is hashed; NO_WRAP keeps the Base64 on one
                // line so it can match a pin exactly.
                pin = Base64.encodeToString(MessageDigest.getInstance("SHA-1")
                        .digest(chain[0].getPublicKey().getEncoded()), Base64.NO_WRAP);
            } catch (NoSuchAlgorithmException e) {
                throw new CertificateException(e);
            }
            // Exact string match, so pins must be given in the same Base64 form with no line
            // breaks or padding changes.
            if (!Arrays.asList(mPins).contains(pin)) {
                throw new CertificateException("Server public key " + pin + " is not pinned");
            }
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // This manager only judges servers; any client chain is rejected.
            throw new CertificateException("Client certificates are not checked here");
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
