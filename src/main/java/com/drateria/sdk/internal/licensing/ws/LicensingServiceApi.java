/*
 * Builds OkHttp calls for the device licensing web service: enrolling a device, fetching its
 * licenses and posting a usage quota report. Each method derives a URL from the host URL plus a
 * fixed path and attaches the vendor JSON Accept header. It serializes any body with Gson and
 * wraps the request in an OkHttpCall that parses the response. setCertificate swaps the shared
 * OkHttpClient for one that presents a client certificate, so it must run before creating the
 * calls that need it.
 */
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

import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

public class LicensingServiceApi {

    public static final String SERVICE_BASE_PATH = "/api/devices";
    public static final String LICENSES_PATH = SERVICE_BASE_PATH + "/licenses";

    private final String mHostUrl;
    /**
     * Not final because setCertificate replaces it; each OkHttpCall receives the client that is
     * current when the call is created.
     */
    private OkHttpClient mHttpClient;
    private final Gson mGson;

    public LicensingServiceApi(String hostUrl, OkHttpClient httpClient, Gson gson) {
        this.mHostUrl = hostUrl;
        this.mHttpClient = httpClient;
        this.mGson = gson;
    }

    private Request.Builder createBaseRequestBuilder(HttpUrl url) {
        return new Request.Builder()
                .headers(Headers.of("Accept", "application/com.drateria.licensing-mobile"+"+json"))
                .url(url);
    }

    /**
     * Registers the device: posts the enrollment request to the licenses path.
     */
    public HttpCall<DeviceEnrollmentResponse> createLicense(DeviceEnrollmentRequest req) {
        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH).build();
        RequestBody body = serialize(req);
        Request request = createBaseRequestBuilder(url)
                .post(body)
                .build();
        return new OkHttpCall<>(mHttpClient, mGson, request, DeviceEnrollmentResponse.class);
    }

    public HttpCall<List<String>> getLicenses(String licenseId) {
        // For licenseId "abc" this gives the path /api/devices/licenses/abc?version=1;
        // addPathSegment percent-encodes characters such as a slash in the ID.
        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH)
                .addPathSegment(licenseId)
                .addQueryParameter("version", "1")
                .build();
        Request request = createBaseRequestBuilder(url)
                .get()
                .build();
        return new OkHttpCall<>(mHttpClient, mGson, request, new TypeToken<List<String>>(){}.getType());
    }

    public void setCertificate(KeyStore keyStore, char[] keyStorePassword) {
        KeyManagerFactory kmf;
        try {
            // The key store password must unlock the private key; any failure here or in the two
            // steps below surfaces as UnsupportedOperationException with the cause attached.
            kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, keyStorePassword);

        } catch (UnrecoverableKeyException | NoSuchAlgorithmException | KeyStoreException e) {
            throw new UnsupportedOperationException("Could not resolve keystore!", e);
        }

        TrustManagerFactory tmf;
        try {
            tmf = TrustManagerFactory.getInstance("X509");
            // A null key store makes the factory use the platform's default trusted certificate
            // authorities, so only the client side is customised.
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

        // newBuilder keeps the old client's dispatcher and timeouts and adds only the TLS socket
        // factory; the first trust manager is cast to X509TrustManager.
        this.mHttpClient = this.mHttpClient.newBuilder().sslSocketFactory(sslContext.getSocketFactory(), (X509TrustManager) tmf.getTrustManagers()[0]).build();
    }

    public HttpCall<List<String>> submitLicenseReport(String licenseId, LicenseReportRequest req) {
        RequestBody body = serialize(req);
        // The report goes to /api/devices/licenses/{licenseId}/quota.
        HttpUrl url = createBaseUrlBuilder(LICENSES_PATH)
                .addPathSegment(licenseId)
                .addPathSegment("quota")
                .build();
        Request request = createBaseRequestBuilder(url)
                .post(body)
                .build();
        return new OkHttpCall<>(mHttpClient, mGson, request, new TypeToken<List<String>>(){}.getType());
    }

    private HttpUrl.Builder createBaseUrlBuilder(String path) {
        // encodedPath replaces any path already in the host URL; HttpUrl.parse returns null for a
        // malformed URL, so the host URL must be a valid http or https URL.
        return HttpUrl
                .parse(mHostUrl)
                .newBuilder()
                .encodedPath(path);
    }

    private RequestBody serialize(Object req) {
        // Gson output is encoded with the platform default charset before being sent as
        // application/json.
        return RequestBody.create(MediaType.parse("application/json"),
                mGson.toJson(req)
                        .getBytes());
    }
}
