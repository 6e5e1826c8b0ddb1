/*
 * Implements the client model on SharedPreferences. The device certificate, its password and the
 * two offsets live in a preferences file chosen by the server URL, and transports come from the
 * injected factory for the configured URL. Writes use apply, so the in-memory values change at
 * once and the disk write is queued.
 */
package com.drateria.sdk.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.net.http.VeridiumIDHTTPTransportFactory;

/**
 * Keeps the client's data in the application's private preferences.
 */
public class DefaultVeridiumIDSDKModel implements IVeridiumIDSDKModel {

    /**
     * The constructor appends the hex of the URL's hashCode to this base name. For example, a hash
     * of 255 gives com.drateria.sdk.client.ff, and a negative hash gives eight hex digits. Two
     * URLs with equal hashes share one file.
     */
    private static final String PREFERENCES = "com.drateria.sdk.client";
    private static final String KEY_CERTIFICATE = "certificate";
    private static final String KEY_CERTIFICATE_PASSWORD = "certificatePassword";
    private static final String KEY_VAL1 = "val1";
    private static final String KEY_VAL2 = "val2";

    private final Context mContext;
    private final SharedPreferences mPreferences;
    private final IDrateRiaEndpointConfiguration mConfig;
    private final VeridiumIDHTTPTransportFactory mTransportFactory;

    public DefaultVeridiumIDSDKModel(IVeridiumSDKModel sdkModel, IDrateRiaEndpointConfiguration config,
                                     VeridiumIDHTTPTransportFactory transportFactory) {
        mContext = sdkModel.getContext();
        // one file per server, so that each paired environment keeps its own device certificate
        mPreferences = mContext.getSharedPreferences(
                PREFERENCES + "." + Integer.toHexString(config.getURL().hashCode()), Context.MODE_PRIVATE);
        mConfig = config;
        mTransportFactory = transportFactory;
    }

    @Override
    public IDrateRiaTransport createTransport() {
        return mTransportFactory.createTransport(mConfig.getURL());
    }

    @Override
    public IDrateRiaEndpointConfiguration getConfig() {
        return mConfig;
    }

    @Override
    public void hardReset() {
        // clear removes every key in this server's file, so both certificate values and both
        // offsets are lost; the files of other servers stay as they are.
        mPreferences.edit().clear().apply();
    }

    @Override
    public String restoreCertificate() {
        return mPreferences.getString(KEY_CERTIFICATE, null);
    }

    @Override
    public String restoreCertificatePassword() {
        return mPreferences.getString(KEY_CERTIFICATE_PASSWORD, null);
    }

    @Override
    public void storeCertificate(String certificate, String certificatePassword) {
        // Both values go in one edit, so they are applied together. Passing null for either one
        // removes that key.
        mPreferences.edit()
                .putString(KEY_CERTIFICATE, certificate)
                .putString(KEY_CERTIFICATE_PASSWORD, certificatePassword)
                .apply();
    }

    @Override
    public long getVal1() {
        return mPreferences.getLong(KEY_VAL1, -1);
    }

    @Override
    public long getVal2() {
        return mPreferences.getLong(KEY_VAL2, -1);
    }

    @Override
    public void setVal12(long val1, long val2) {
        // One edit for both offsets, so a reader never sees one new and one old.
        mPreferences.edit().putLong(KEY_VAL1, val1).putLong(KEY_VAL2, val2).apply();
    }

    /**
     * The same device id the SDK reports: the Android ID followed by the package name.
     */
    @Override
    public String getAndroidUID() {
        // The parts are joined with no separator, for example abc123 and com.example.app give
        // abc123com.example.app.
        return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID)
                + mContext.getPackageName();
    }
}
