/*
 * Keeps a device's licenses in step with a remote licensing service and with local storage.
 * loadLicenses chooses one of three remote flows. It registers the device when no client
 * certificate is stored, reports usage when any biometric library's reporting window has passed,
 * and otherwise fetches licenses. Each flow is returned as a Call that does nothing until enqueue
 * or execute runs it. Successful responses pass through storeLicense, which validates the signed
 * licenses, persists them and returns a map from "SDK" or a library name to its signed license.
 * reportOperation increments per-library usage counters in storage and may start a report on its
 * own.
 */
package com.drateria.sdk.internal.licensing;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;
import android.util.Base64InputStream;

import com.google.gson.Gson;
import com.drateria.sdk.core.Call;
import com.drateria.sdk.core.Callback;
import com.drateria.sdk.core.http.HttpCallback;
import com.drateria.sdk.core.http.HttpException;
import com.drateria.sdk.internal.licensing.domain.model.License;
import com.drateria.sdk.internal.licensing.domain.persistence.LicensingStorage;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.internal.licensing.ws.LicensingServiceApi;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentRequest;
import com.drateria.sdk.internal.licensing.ws.model.DeviceEnrollmentResponse;
import com.drateria.sdk.internal.licensing.ws.model.LicenseReportRequest;
import com.drateria.sdk.licensing.LicensingWrapper;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.licensing.exception.LicenseValidationException;
import com.drateria.sdk.model.domain.LicenseStatus;
import com.drateria.sdk.model.help.BytesHelper;
import com.drateria.sdk.util.VeridiumCSRUtil;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LicensingRepository {

    private static final String TAG = LicensingRepository.class.getSimpleName();

    private final LicensingServiceApi mLicensingServiceApi;
    private final LicensingStorage mLicensingStorage;

    private final Context mContext;
    private final Gson mGson;

    /**
     * Sent with every fetch and report request, and mixed into the registration hash and request.
     */
    private final String mParentLicenseId;

    public LicensingRepository(Context context, Gson gson, String parentLicenseId, LicensingServiceApi licensingServiceApi, LicensingStorage licensingStorage) {
        mContext = context;
        mGson = gson;
        mParentLicenseId = parentLicenseId;

        mLicensingServiceApi = licensingServiceApi;
        mLicensingStorage = licensingStorage;
    }

    /**
     * Returns false without writing anything when the library has no stored license. Otherwise it
     * returns true once the new counters are persisted, whether or not a report is started.
     */
    public boolean reportOperation(String operation, String biometricLibName) {
        // Works on a fresh HashMap built from the stored licenses, and writes the whole map back
        // after the change.
        Map<String, BiometricLicense> map = new HashMap<>(mLicensingStorage.getBiometricLicenses());
        if (!map.containsKey(biometricLibName)) {
            return false;
        }

        BiometricLicense biometricLicense = map.get(biometricLibName);
        long exportCount = biometricLicense.exportCount;
        long enrollCount = biometricLicense.enrollCount;
        long authenticateCount = biometricLicense.matchCount;

        // All three export variants (EXPORT, ENROLL_EXPORT, AUTHENTICATE_EXPORT) count as exports,
        // and AUTHENTICATE counts as a match. Any other operation string leaves every counter
        // unchanged, but the map is still rewritten and a report can still be triggered.
        if ("com.drateria.sdk.EXPORT".equals(operation)) {
            exportCount++;
        } else if ("com.drateria.sdk.ENROLL_EXPORT".equals(operation)) {
            exportCount++;
        } else if ("com.drateria.sdk.ENROLL".equals(operation)) {
            enrollCount++;
        } else if ("com.drateria.sdk.AUTHENTICATE_EXPORT".equals(operation)) {
            exportCount++;
        } else if ("com.drateria.sdk.AUTHENTICATE".equals(operation)) {
            authenticateCount++;
        }

        BiometricLicense updatedLicense = new BiometricLicense(
                biometricLicense.name,
                biometricLicense.signedLicense,
                biometricLicense.reportingThreshold,
                enrollCount,
                authenticateCount,
                exportCount,
                biometricLicense.lastReportTimestamp
        );
        map.put(biometricLicense.name, updatedLicense);
        mLicensingStorage.putBiometricLicenses(map);

        // The report sends the counters just written, so this operation is already included in it.
        if (isReportingRequired(map)) {
            // fire-and-forget report; the result is not used here
            reportLicense(map).enqueue(new Callback<Map<String, String>>() {
                @Override
                public void onSuccess(Map<String, String> result) {
                }

                @Override
                public void onFailure(Throwable e) {
                }
            });
        }

        return true;
    }

    /**
     * The string is Base64 text of a PKCS12 keystore, decoded while it is read. The app's package
     * name serves as the keystore password both here and when the service installs it, so it must
     * match the password given to generateP12.
     */
    public void setupServiceClientCertificate(String certificate) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        KeyStore trustedKeyStore = KeyStore.getInstance("PKCS12");
        ByteArrayInputStream inputStream = new ByteArrayInputStream(certificate.getBytes());
        Base64InputStream base64InputStream = new Base64InputStream(inputStream, Base64.NO_WRAP);
        trustedKeyStore.load(base64InputStream, mContext.getPackageName().toCharArray());
        mLicensingServiceApi.setCertificate(trustedKeyStore, mContext.getPackageName().toCharArray());
    }

    /**
     * Registration takes precedence over reporting, and reporting over a plain fetch. A device
     * with no stored certificate therefore never reports, even when its counters are overdue.
     */
    public Call<Map<String, String>> loadLicenses() {
        if (!isDeviceRegistered()) {
            return registerDevice();
        }

        Map<String, BiometricLicense> map = new HashMap<>(mLicensingStorage.getBiometricLicenses());
        if (isReportingRequired(map)) {
            return reportLicense(map);
        }

        return getLicenses();
    }

    /**
     * A signed license whose extracted features Gson cannot turn into a License is rejected with
     * the cryptographic-failure status code.
     */
    License extractLicense(String signedLicense) throws LicenseValidationException {
        String rawLicense = LicensingWrapper.extractLicenceFeatures(signedLicense);
        License license = mGson.fromJson(rawLicense, License.class);
        if (license == null) {
            String message = "License was corrupted";
            throw new LicenseValidationException(message, LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode());
        }
        return license;
    }

    private boolean isDeviceRegistered() {
        return mLicensingStorage.getCertificate() != null;
    }

    /**
     * ANDROID_ID serves both as the CSR subject and as part of the registration hash.
     */
    private String getDeviceId() {
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /**
     * Rebuilds the stored biometric map entirely from the list, so libraries missing from the
     * response are dropped. When updateAll is false and a library is already stored, only its
     * signed license is replaced and its counters, threshold and last report time are kept.
     * Otherwise counters start at zero and the window is recomputed.
     */
    private Map<String, String> storeLicense(List<String> list, boolean updateAll) {
        String sdk = null;
        Map<String, BiometricLicense> bioLibs = new HashMap<>();
        Map<String, BiometricLicense> existingBioLibs = mLicensingStorage.getBiometricLicenses();

        for (String signedLicense : list) {
            try {
                License license = extractLicense(signedLicense);
                // When several SDK licenses arrive, the last valid one wins.
                if ("SDK".equals(license.type)) {
                    sdk = signedLicense;
                } else if ("BIOLIBS".equals(license.type)) {
                    if (existingBioLibs.containsKey(license.name) && !updateAll) {
                        BiometricLicense existingBiometricLicense = existingBioLibs.get(license.name);
                        BiometricLicense updatedLicense = new BiometricLicense(
                                license.name,
                                signedLicense,
                                existingBiometricLicense.reportingThreshold,
                                existingBiometricLicense.enrollCount,
                                existingBiometricLicense.matchCount,
                                existingBiometricLicense.exportCount,
                                existingBiometricLicense.lastReportTimestamp
                        );
                        bioLibs.put(license.name, updatedLicense);
                    } else {
                        // The reporting threshold is a quarter of the license's span. For example,
                        // startDate 1,000,000 and expirationDate 1,400,000 give a threshold of
                        // 100,000. Because lastReportTimestamp starts at startDate, the first
                        // report falls due once the current time exceeds 1,100,000.
                        bioLibs.put(license.name, new BiometricLicense(
                                license.name,
                                signedLicense,
                                (license.expirationDate - license.startDate) / 4,
                                0L, 0L, 0L,
                                license.startDate
                        ));
                    }
                }
            } catch (LicenseValidationException e) {
                // licenses that fail validation are skipped
            }
        }

        // A response with no valid SDK license removes the stored one rather than keeping an older
        // copy.
        if (sdk == null) {
            mLicensingStorage.removeSdkLicense();
        } else {
            mLicensingStorage.putSdkLicense(sdk);
        }

        mLicensingStorage.putBiometricLicenses(bioLibs);

        return normalizeResponse(sdk, bioLibs);
    }

    private Call<Map<String, String>> getLicenses() {
        return new Call<Map<String, String>>() {
            @Override
            public void enqueue(final Callback<Map<String, String>> callback) {
                // Each enqueue issues a new request, so one returned Call can be run more than
                // once.
                Call<List<String>> licenseCall = mLicensingServiceApi.getLicenses(mParentLicenseId);
                licenseCall.enqueue(new HttpCallback<List<String>>() {
                    @Override
                    public void onFailure(Throwable t) {
                        if (t instanceof HttpException) {
                            HttpException httpException = (HttpException) t;
                            // A 401 wipes storage through clear(). A 403 removes the SDK and
                            // biometric licenses but leaves the certificate. Both are reported as
                            // failures.
                            if (httpException.getCode() == 401) {
                                mLicensingStorage.clear();
                                callback.onFailure(t);
                                return;
                            } else if (httpException.getCode() == 403) {
                                mLicensingStorage.removeSdkLicense();
                                mLicensingStorage.removeBiometricLicenses();
                                callback.onFailure(t);
                                return;
                            }
                        }
                        // Any other failure, including non-HTTP errors, is reported as success
                        // with the cached licenses, so callers cannot tell a fetch failure from a
                        // fresh response.
                        callback.onSuccess(normalizeResponse(mLicensingStorage.getSdkLicense(), mLicensingStorage.getBiometricLicenses()));
                    }

                    @Override
                    public void onSuccess(List<String> response) {
                        // updateAll is false, so usage counters accumulated since the last report
                        // survive a refresh.
                        callback.onSuccess(storeLicense(response, false));
                    }
                });
            }

            @Override
            public Map<String, String> execute() throws Exception {
                // Unlike enqueue, this path does no 401 or 403 clearing. HTTP and I/O errors fall
                // back to the cache and every other exception is rethrown.
                try {
                    List<String> list = mLicensingServiceApi.getLicenses(mParentLicenseId).execute();
                    return storeLicense(list, false);
                } catch (Exception e) {
                    if (e instanceof HttpException || e instanceof IOException) {
                        // fall back to the cached licenses
                        return normalizeResponse(mLicensingStorage.getSdkLicense(), mLicensingStorage.getBiometricLicenses());
                    }

                    throw e;
                }
            }
        };
    }

    /**
     * Produces the same map shape for fresh and cached data: the SDK license under "SDK" and each
     * biometric license under its library name. A null input simply contributes nothing.
     */
    private Map<String, String> normalizeResponse(String sdkLicense, Map<String, BiometricLicense> biometricLicenses) {
        Map<String, String> result = new HashMap<>();
        if (sdkLicense != null) {
            result.put("SDK", sdkLicense);
        }
        if (biometricLicenses != null) {
            for (String name : biometricLicenses.keySet()) {
                result.put(name, biometricLicenses.get(name).signedLicense);
            }
        }
        return result;
    }

    /**
     * The hash, CSR, key pair and request are built once, when this method runs. Every later
     * enqueue or execute of the returned Call sends that same request.
     */
    private Call<Map<String, String>> registerDevice() {
        String appPackage = mContext.getApplicationContext().getPackageName();
        final String androidId = getDeviceId();

        String hashedHeader;
        try {
            MessageDigest mDigest = MessageDigest.getInstance("SHA-256");
            // SHA-256 over the package name, parent license id and device id joined with no
            // separator, then hex-encoded.
            byte[] result = mDigest.digest((appPackage + mParentLicenseId + androidId).getBytes());
            hashedHeader = BytesHelper.toHex(result);
        } catch (final NoSuchAlgorithmException e) {     /* should not happen */
            // Returns a Call that always fails, so callers see the error only when they run it.
            return new Call<Map<String, String>>() {
                @Override
                public Map<String, String> execute() throws LicenseException {
                    throw new LicenseException(e);
                }

                @Override
                public void enqueue(Callback<Map<String, String>> callback) {
                    callback.onFailure(new LicenseException(e));
                }
            };
        }

        // generateCSR returns the CSR at index 0 and the private key at index 1. The key is kept
        // in this closure so it can be combined with the certificate the server returns.
        String[] csrKeyPair = VeridiumCSRUtil.generateCSR(androidId, "CLIENT-DEVICE", appPackage);
        String csrBase64 = Base64.encodeToString(csrKeyPair[0].getBytes(), Base64.NO_WRAP);
        final String pkey = csrKeyPair[1];

        final DeviceEnrollmentRequest deviceEnrollmentRequest = new DeviceEnrollmentRequest(
                hashedHeader,
                csrBase64,
                androidId,
                appPackage,
                mParentLicenseId
        );

        return new Call<Map<String, String>>() {
            @Override
            public void enqueue(final Callback<Map<String, String>> callback) {
                Call<DeviceEnrollmentResponse> call = mLicensingServiceApi.createLicense(deviceEnrollmentRequest);
                call.enqueue(new HttpCallback<DeviceEnrollmentResponse>() {
                    @Override
                    public void onSuccess(DeviceEnrollmentResponse response) {
                        try {
                            Map<String, String> result = handleDeviceRegistrationResponse(response, pkey);
                            callback.onSuccess(result);
                        } catch (Exception e) {
                            // Errors that are already LicenseException pass through unchanged, and
                            // every other error is wrapped. Callers therefore always receive a
                            // LicenseException.
                            if (e instanceof LicenseException) {
                                callback.onFailure(e);
                            } else {
                                callback.onFailure(new LicenseException(e));
                            }
                        }
                    }

                    @Override
                    public void onFailure(Throwable t) {
                        callback.onFailure(new LicenseException(t));
                    }
                });
            }

            @Override
            public Map<String, String> execute() throws LicenseException, IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
                try {
                    Call<DeviceEnrollmentResponse> call = mLicensingServiceApi.createLicense(deviceEnrollmentRequest);
                    DeviceEnrollmentResponse response = call.execute();
                    return handleDeviceRegistrationResponse(response, pkey);
                } catch (Exception e) {
                    if (e instanceof LicenseException) {
                        throw (LicenseException) e;
                    }
                    throw new LicenseException(e);
                }
            }
        };
    }

    /**
     * The order matters. The certificate is persisted and installed on the service API before the
     * licenses are stored, so isDeviceRegistered sees the device as registered even if storing the
     * licenses fails afterwards.
     */
    private Map<String, String> handleDeviceRegistrationResponse(DeviceEnrollmentResponse response, String pkey) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        // The response carries the certificate Base64-encoded. Its decoded text is what
        // generateP12 pairs with the private key from the CSR step.
        byte[] base64Bytes = Base64.decode(response.clientCertificate, Base64.NO_WRAP);
        String clientCertificate = new String(base64Bytes);
        String certificateP12 = VeridiumCSRUtil.generateP12(pkey, clientCertificate, mContext.getPackageName());
        mLicensingStorage.putCertificate(certificateP12);
        setupServiceClientCertificate(certificateP12);
        // updateAll is true, so every library starts with zero counters.
        return storeLicense(response.signedLicenses, true);
    }

    /**
     * The report payload is built now, from the counts in the given map. Operations recorded after
     * this call but before the Call runs are not included in it.
     */
    private Call<Map<String, String>> reportLicense(Map<String, BiometricLicense> similarities) {
        final List<LicenseReportRequest.LicenseProductReport> productsReport =
                new ArrayList<>(similarities.size());

        Collection<BiometricLicense> biometricLicenses = similarities.values();
        for (BiometricLicense biometricLicense : biometricLicenses) {
            LicenseReportRequest.LicenseProductReport.OperationsReport operationsReport =
                    new LicenseReportRequest.LicenseProductReport.OperationsReport(
                            biometricLicense.exportCount,
                            biometricLicense.enrollCount,
                            biometricLicense.matchCount
                    );
            productsReport.add(new LicenseReportRequest.LicenseProductReport(
                    biometricLicense.name,
                    operationsReport
            ));
        }

        return new Call<Map<String, String>>() {
            @Override
            public void enqueue(final Callback<Map<String, String>> callback) {
                Call<List<String>> call = mLicensingServiceApi.submitLicenseReport(
                        mParentLicenseId,
                        new LicenseReportRequest(productsReport));
                call.enqueue(new HttpCallback<List<String>>() {
                    @Override
                    public void onFailure(Throwable t) {
                        if (t instanceof HttpException) {
                            HttpException httpException = (HttpException) t;
                            if (httpException.getCode() == 401) {
                                mLicensingStorage.clear();
                                callback.onFailure(t);
                                return;
                            } else if (httpException.getCode() == 403) {
                                mLicensingStorage.removeSdkLicense();
                                mLicensingStorage.removeBiometricLicenses();
                                callback.onFailure(t);
                                return;
                            }
                        }
                        // Failures other than 401 and 403 keep the stored counters and return
                        // cached licenses as success. Because those counters stay overdue, the
                        // next loadLicenses or reportOperation tries the report again.
                        callback.onSuccess(normalizeResponse(mLicensingStorage.getSdkLicense(), mLicensingStorage.getBiometricLicenses()));
                    }

                    @Override
                    public void onSuccess(List<String> response) {
                        try {
                            // updateAll is true, so a successful report resets every library's
                            // counters to zero and recomputes its threshold and last report time
                            // from the returned license.
                            Map<String, String> map = storeLicense(response, true);
                            callback.onSuccess(map);
                        } catch (Exception e) {
                            callback.onFailure(e);
                        }
                    }
                });
            }

            // Unlike enqueue, execute has no status handling or cache fallback, and any failure
            // propagates to the caller.
            @Override
            public Map<String, String> execute() throws Exception {
                Call<List<String>> call = mLicensingServiceApi.submitLicenseReport(mParentLicenseId, new LicenseReportRequest(productsReport));
                List<String> response = call.execute();
                return storeLicense(response, true);
            }
        };
    }

    /**
     * Reporting is due as soon as any one library's window has passed, with times compared in
     * milliseconds. For example, lastReportTimestamp 1,000 with threshold 500 at time 1,600 gives
     * 1,500 < 1,600, so a report is due. An empty map never requires one.
     */
    private boolean isReportingRequired(Map<String, BiometricLicense> map) {
        long time = new Date().getTime();
        for (String name : map.keySet()) {
            BiometricLicense license = map.get(name);
            if ((license.lastReportTimestamp + license.reportingThreshold) < time) {
                return true;
            }
        }

        return false;
    }
}
