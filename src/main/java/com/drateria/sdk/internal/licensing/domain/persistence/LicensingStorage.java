/*
 * Persists licensing state in a key-value store, with one key per item. The license ID, device
 * certificate and SDK license are stored as raw string bytes, the biometric licenses as a JSON map
 * via Gson, and a schema version as a four-byte integer. Each getter checks contains before read.
 * When a key is absent it returns null, an empty map or the default version, and clear removes
 * every key at once.
 */
package com.drateria.sdk.internal.licensing.domain.persistence;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.internal.licensing.domain.persistence.model.BiometricLicense;
import com.drateria.sdk.model.data.persistence.IKVStore;

import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;

public class LicensingStorage {

    /**
     * Reported by getVersion when no version has been stored, including right after clear.
     */
    private static final int VERSION = 1;

    private static final String KEY_VERSION = "key_version";
    private static final String KEY_LICENSE_ID = "key_license_id";
    private static final String KEY_DEVICE_CERTIFICATE = "key_device_certificate";
    private static final String KEY_SDK_LICENSE = "key_sdk_license";
    private static final String KEY_BIOMETRIC_LICENSES = "key_biometric_licenses";

    private final IKVStore mKVStore;
    private final Gson mGson;

    public LicensingStorage(IKVStore KVStore, Gson gson) {
        mKVStore = KVStore;
        mGson = gson;
    }

    /**
     * Returns an empty immutable map when the key is absent; if null was stored, Gson writes the
     * text "null" and this returns null instead.
     */
    public Map<String, BiometricLicense> getBiometricLicenses() {
        if(!mKVStore.contains(KEY_BIOMETRIC_LICENSES)) {
            return Collections.emptyMap();
        }
        byte[] data = mKVStore.read(KEY_BIOMETRIC_LICENSES);
        return mGson.fromJson(new String(data), new TypeToken<Map<String, BiometricLicense>>() {
        }.getType());
    }

    public String getCertificate() {
        if(!mKVStore.contains(KEY_DEVICE_CERTIFICATE)) {
            return null;
        }
        byte[] data = mKVStore.read(KEY_DEVICE_CERTIFICATE);
        // Decoded with the platform default charset, matching the getBytes used by the put and set
        // methods.
        return new String(data);
    }

    public String getLicenseId() {
        if(!mKVStore.contains(KEY_LICENSE_ID)) {
            return null;
        }
        byte[] data = mKVStore.read(KEY_LICENSE_ID);
        return new String(data);
    }

    public String getSdkLicense() {
        if(!mKVStore.contains(KEY_SDK_LICENSE)) {
            return null;
        }
        byte[] data = mKVStore.read(KEY_SDK_LICENSE);
        return new String(data);
    }

    public int getVersion() {
        if(!mKVStore.contains(KEY_VERSION)) {
            return VERSION;
        }
        final byte[] data = mKVStore.read(KEY_VERSION);
        // Reads the four big-endian bytes written by putVersion; data shorter than four bytes
        // makes getInt throw.
        return ByteBuffer.wrap(data).getInt();
    }

    public void setLicenseId(String licenseId) {
        // A null ID removes the key, so getLicenseId then returns null.
        if(licenseId == null) {
            mKVStore.delete(KEY_LICENSE_ID);
            return;
        }
        mKVStore.update(KEY_LICENSE_ID, licenseId.getBytes());
    }

    public void clear() {
        mKVStore.delete(KEY_VERSION, KEY_LICENSE_ID, KEY_DEVICE_CERTIFICATE, KEY_SDK_LICENSE, KEY_BIOMETRIC_LICENSES);
    }

    public void putBiometricLicenses(Map<String, BiometricLicense> biometricLicenses) {
        final String biometricLicensesString = mGson.toJson(biometricLicenses);
        mKVStore.update(KEY_BIOMETRIC_LICENSES, biometricLicensesString.getBytes());
    }

    public void putCertificate(String certificate) {
        mKVStore.update(KEY_DEVICE_CERTIFICATE, certificate.getBytes());
    }

    public void putSdkLicense(String sdkLicense) {
        mKVStore.update(KEY_SDK_LICENSE, sdkLicense.getBytes());
    }

    public void putVersion(int version) {
        // ByteBuffer is big-endian by default, so version 1 is stored as bytes 00 00 00 01.
        final byte[] data = ByteBuffer.allocate(4).putInt(version).array();
        mKVStore.update(KEY_VERSION, data);
    }

    public void removeBiometricLicenses() {
        mKVStore.delete(KEY_BIOMETRIC_LICENSES);
    }

    public void removeCertificate() {
        mKVStore.delete(KEY_DEVICE_CERTIFICATE);
    }

    public void removeSdkLicense() {
        mKVStore.delete(KEY_SDK_LICENSE);
    }
}
