/*
 * Provides a process-wide licensing entry point that wires up the licensing service client and
 * local licence validation. initializeLicenseEnforcer decodes a Base64 PKCS#12 bundle, reads the
 * license ID from its first certificate, and builds the HTTP client, API, storage and repository.
 * It then wipes cached data when the license ID changed and installs a client certificate.
 * reportOperation and loadLicenses depend on that repository, so they need a successful
 * initialization first. The validation methods instead hand the licence text to LicensingWrapper
 * and turn its integer result into a status or an exception.
 */
package com.drateria.sdk.licensing;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Base64;
import android.util.Base64InputStream;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.core.Call;
import com.drateria.sdk.internal.licensing.LicensingGsonFactory;
import com.drateria.sdk.internal.licensing.LicensingRepository;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.licensing.exception.LicenseValidationException;
import com.drateria.sdk.licensing.model.InnerLicenseModel;
import com.drateria.sdk.licensing.model.LicenseValidationOutput;
import com.drateria.sdk.licensing.model.OuterLicenseModel;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.exception.SDKInitializationException;
import com.drateria.sdk.security.SecurityUtils;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.Principal;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import okhttp3.Dispatcher;
import okhttp3.OkHttpClient;

public class LicensingManager implements LicensingService {

    private static final String TAG = "LicensingManager";

    private static final String LICENSING_HOST_URL = "https://api.service.example/";
    /**
     * The application's meta-data that names another licensing server URL.
     */
    private static final String META_DATA_LICENSING_HOST_URL = "com.drateria.sdk.LICENSING_HOST_URL";
    /**
     * Captures the word characters after "UID=", so a subject "CN=Dev, UID=ab12, O=X" yields
     * "ab12".
     */
    private static final Pattern LICENSE_ID_CERTIFICATE_SUBJECT_PATTERN = Pattern.compile("UID=(\\w+)");

    private static LicensingManager sInstance;

    private final Context mContext;
    private LicensingRepository mLicensingRepository;
    private final Gson mGson;

    private LicensingManager(Context context, Gson gson) {
        mContext = context;
        mGson = gson;
    }

    static String extractLicenseId(KeyStore keyStore) throws KeyStoreException {
        // Only the first alias is examined; an empty key store makes nextElement throw
        // NoSuchElementException, and a non-X.509 certificate fails the cast.
        final String firstAlias = keyStore.aliases().nextElement();
        final Certificate cert = keyStore.getCertificate(firstAlias);
        final Principal subjectDN = ((X509Certificate) cert).getSubjectDN();
        final Matcher matcher = LICENSE_ID_CERTIFICATE_SUBJECT_PATTERN.matcher(subjectDN.getName());
        if(matcher.find()) {
            final String parentLicenseId = matcher.group(1);
            if(parentLicenseId != null) {
                return parentLicenseId;
            }
        }
        throw new IllegalStateException("License id not found");
    }

    /**
     * Double-checked creation; the context from the first call is kept and contexts passed later
     * are ignored.
     */
    public static LicensingManager getInstance(Context context){
        if(sInstance == null) {
            synchronized (LicensingManager.class) {
                if(sInstance == null) {
                    sInstance = new LicensingManager(context, LicensingGsonFactory.getGson());
                }
            }
        }
        return sInstance;
    }

    public void initializeLicenseEnforcer(IKVStore kvStore, String pkcs12EnrollmentBundleBase64Encoded) throws SDKInitializationException {
        try {
            // The whole bundle is Base64-decoded as it is read, using the NO_PADDING flag.
            final InputStream is = new Base64InputStream(new ByteArrayInputStream(pkcs12EnrollmentBundleBase64Encoded.getBytes()), Base64.NO_PADDING);
            final String keyStorePassword = "<KEYSTORE_PASSWORD>";
            final KeyStore keyStore = SecurityUtils.loadPKCS12Keystore(is, keyStorePassword.toCharArray());

            final String licenseId = LicensingManager.extractLicenseId(keyStore);

            // Builds a fresh client on each initialization, with its own cached thread pool and
            // 30-second connect, read and write timeouts.
            final OkHttpClient httpClient = new OkHttpClient.Builder()
                    .dispatcher(new Dispatcher(Executors.newCachedThreadPool()))
                    .connectTimeout(30, TimeUnit.SECONDS)
                    .readTimeout(30, TimeUnit.SECONDS)
                    .writeTimeout(30, TimeUnit.SECONDS)
                    .build();

            final LicensingServiceApi api = new LicensingServiceApi(getLicensingHostUrl(), httpClient, mGson);
            final LicensingStorage licensingStorage = new LicensingStorage(kvStore, mGson);
            mLicensingRepository = new LicensingRepository(mContext, mGson, licenseId, api, licensingStorage);

            // On first run the license ID from the bundle is stored. A different stored ID clears
            // every cached item, including certificate and licenses, before the new ID is stored,
            // so data tied to the old license is not reused.
            String parentLicenseId = licensingStorage.getLicenseId();
            if (parentLicenseId == null) {
                licensingStorage.setLicenseId(licenseId);
            } else if (!licenseId.equals(parentLicenseId)) {
                licensingStorage.clear();
                licensingStorage.setLicenseId(licenseId);
            }

            // Without a cached certificate the bundle's key store is installed on the API client;
            // otherwise the cached certificate text is passed to the repository instead.
            final String cachedClientCertificate = licensingStorage.getCertificate();
            if(cachedClientCertificate == null) {
                api.setCertificate(keyStore, keyStorePassword.toCharArray());
            } else {
                mLicensingRepository.setupServiceClientCertificate(cachedClientCertificate);
            }

            new StringBuilder()
                    .append("Successfully initialized with ")
                    .append("parentLicenseId=")
                    .append(licenseId);
        } catch(Exception e) {
            // Any failure, from bad Base64 and key store loading to an unknown package name, is
            // reported as SDKInitializationException.
            throw new SDKInitializationException("Failed to initialize licensing manager", e);
        }

    }

    /**
     * The URL the application's meta-data names, else LICENSING_HOST_URL.
     */
    private String getLicensingHostUrl() throws PackageManager.NameNotFoundException {
        final Bundle metaData = mContext.getPackageManager()
                .getApplicationInfo(mContext.getPackageName(), PackageManager.GET_META_DATA).metaData;
        // Metadata may be absent entirely, or present without the key; both fall back to the
        // default host.
        final String hostUrl = metaData != null ? metaData.getString(META_DATA_LICENSING_HOST_URL) : null;
        return hostUrl != null ? hostUrl : LICENSING_HOST_URL;
    }

    public void reportOperation(String username, String operation) {
        if(mLicensingRepository == null) {
            return;
        }
        // "4E" is counted as "4F"; only "4F" and "VFACE" are forwarded and other values are
        // dropped, as are calls made while no repository exists.
        if (operation.equals("4E")){
            operation = "4F";
        }
        if(operation.equals("4F") || operation.equals("VFACE")) {
            mLicensingRepository.reportOperation(username, operation);
        }
    }

    @Override
    public LicenseValidationOutput validateLicence(String licence) {

        // One-element arrays let the lambda store its results; they are read once validateLicence
        // returns, so they stay null if the callback did not run by then.
        final InnerLicenseModel[] inner = new InnerLicenseModel[1];
        final OuterLicenseModel[] outer = new OuterLicenseModel[1];

        int error = LicensingWrapper.validateLicence(mContext, licence, (innerJson, outerJson) -> {
            inner[0] = mGson.fromJson(innerJson, new TypeToken<InnerLicenseModel>() {
            }.getType());
            outer[0] = mGson.fromJson(outerJson, new TypeToken<OuterLicenseModel>() {
            }.getType());
        });

        // The wrapper's integer code is mapped to LicenseStatus, and both models are returned even
        // when null.
        final LicenseStatus licenseStatus = LicenseStatus.resolve(error);

        return new LicenseValidationOutput(licenseStatus, outer[0], inner[0]);
    }

    @Override
    public String verifyMessage(String licence) throws LicenseValidationException {

        final String[] unwrapped = new String[1];

        int error = LicensingWrapper.decryptMessage(mContext, licence, new ILicensingListener() {
            @Override
            public void onSuccess(String responseMessage, String deviceId) {
                unwrapped[0] = responseMessage;
            }
        });

        // Any non-zero code means an invalid licence and is carried in the exception; on zero the
        // message captured by onSuccess is returned, or null if it never fired.
        if(error != 0) {
            throw new LicenseValidationException("License is not valid", error);
        }

        return unwrapped[0];
    }

    @Override
    public String extractLicenceFeatures(String licence) {
        return LicensingWrapper.extractLicenceFeatures(licence);
    }

    public Call<Map<String, String>> loadLicenses() {
        // Requires a successful initializeLicenseEnforcer, since mLicensingRepository is set only
        // there.
        return mLicensingRepository.loadLicenses();
    }
}
