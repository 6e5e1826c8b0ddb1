package com.drateria.sdk.internal.licensing.ws;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.core.http.HttpCall;
import com.drateria.sdk.core.http.OkHttpCall;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentRequest;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentResponse;
import com.drateria.sdk.internal.licensing.ws.model.LicenseReportRequest;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.util.List;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import w9.Headers;
import w9.HttpClient;
import w9.HttpRequest;
import w9.HttpRequestBody;
import w9.HttpUrl;
import w9.MediaType;

/**
 * Builds HTTP calls against the licensing endpoints under the given host; each call uses the
 * client current at the time it is built.
 */
public class LicensingServiceApi {

    /**
     * Paths replace any path in the host URL, since encodedPath overwrites it.
     */
    public static final String SERVICE_BASE_PATH = "/api/devices";
    public static final String LICENSES_PATH = SERVICE_BASE_PATH + "/licenses";

    private final String mHostUrl;
    private HttpClient mHttpClient;
    private final Gson mGson;

    public LicensingServiceApi(String hostUrl, HttpClient httpClient, Gson gson) {
        this.mHostUrl = hostUrl;
        this.mHttpClient = httpClient;
        this.mGson = gson;
    }

    /**
     * Every request carries the vendor-specific JSON Accept header.
     */
    private HttpRequest.Builder createBaseRequestBuilder(HttpUrl url) {
        return new HttpRequest.Builder()
                .headers(Headers.of("Accept", "application/com.drateria.licensing-mobile"+"+json"))
                .url(url);
    }

    /**
     * No method is set before body, so the request method is whatever the builder picks for a
     * bodied request.
     */
    public HttpCall<DeviceEnrollmentResponse> createLicense(DeviceEnrollmentRequest req) {
        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH).build();
        HttpRequestBody body = serialize(req);
        HttpRequest request = createBaseRequestBuilder(url)
                .body(body)
                .build();
        return new OkHttpCall<>(mHttpClient, mGson, request, DeviceEnrollmentResponse.class);
    }

    /**
     * Fetches licenses for one id; the response body is read as a list of strings.
     */
    public HttpCall<List<String>> getLicenses(String licenseId) {
        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH)
                .addPathSegment(licenseId)
                .addQueryParameter("version", "1")
                .build();
        HttpRequest request = createBaseRequestBuilder(url)
                .get()
                .build();
        return new OkHttpCall<>(mHttpClient, mGson, request, new TypeToken<List<String>>(){}.getType());
    }

    /**
     * Replaces the HTTP client with one that presents the key from this keystore for mutual TLS.
     * Calls built earlier keep the old client.
     */
    public void setCertificate(KeyStore keyStore, char[] keyStorePassword) {
        KeyManagerFactory kmf;
        try {
            // The keystore password must also unlock its private key, or init throws
            // UnrecoverableKeyException.
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePassword);

        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance("X509");
            // A null keystore makes the factory use the platform default trust anchors, so the
            // server is checked against system CAs.
            tmf.init((KeyStore) null);
        } catch (NoSuchAlgorithmException | KeyStoreException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        } catch (NoSuchAlgorithmException | KeyManagementException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        // The first trust manager is cast to X509TrustManager; the X509 factory yields that type.
        this.mHttpClient = this.mHttpClient.newBuilder().sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]).build();
    }

    /**
     * Posts usage counts to the quota endpoint for the given license id.
     */
    public HttpCall<List<String>> submitLicenseReport(String licenseId, LicenseReportRequest req) {
        HttpRequestBody body = serialize(req);
        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH)
                .addPathSegment(licenseId)
                .addPathSegment("quota")
                .build();
        HttpRequest request = createBaseRequestBuilder(url)
                .post(body)
                .build();
        return new OkHttpCall<>(mHttpClient, mGson, request, new TypeToken<List<String>>(){}.getType());
    }

    /**
     * Throws NullPointerException if the host URL does not parse.
     */
    private HttpUrl.Builder createBaseUrlBuilder(String path) {
        return HttpUrl
                .parse(mHostUrl)
                .encodedPath(path);
    }

    private HttpRequestBody serialize(Object req) {
        return HttpRequestBody.create(MediaType.parse("application/json"),
                mGson.toJson(req)
                        .getBytes());
    }
}
