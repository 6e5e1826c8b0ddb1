package com.drateria.sdk.orchestrator.internal;

import android.content.SharedPreferences;

import com.drateria.sdk.security.SimpleAndroidKeyStore;

import java.security.Key;

/**
 * The SDK's own encrypted preferences, together with the keystore key that encrypts them.
 */
public class SdkContextStorage {

    private final SharedPreferences mSharedPreferences;
    private final Key mKey;

    /**
     * Neither argument is checked. The key is read only by isUsingHardwareKeys.
     */
    public SdkContextStorage(SharedPreferences sharedPreferences, Key key) {
        mSharedPreferences = sharedPreferences;
        mKey = key;
    }

    public SharedPreferences getSharedPreferences() {
        // The same instance every time, so all callers share its state.
        return mSharedPreferences;
    }

    /**
     * True when the key that encrypts the preferences lives in secure hardware. A missing key, or
     * one the keystore cannot describe, counts as not hardware backed.
     */
    public boolean isUsingHardwareKeys() {
        return SimpleAndroidKeyStore.Impl.isInsideSecureHardware(mKey);
    }
}
