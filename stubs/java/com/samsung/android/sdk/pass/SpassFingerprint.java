package com.samsung.android.sdk.pass;

import android.content.Context;

/**
 * STAND-IN for the fingerprint service of the Samsung Pass SDK (a vendor jar, not served): only
 * what the platform fingerprint module calls. The service is absent, so every call throws
 * UnsupportedOperationException, as the SDK does on a device whose platform lacks it.
 */
public class SpassFingerprint {

    public interface IdentifyListener {

        void onFinished(int eventStatus);

        void onReady();

        void onStarted();

        void onCompleted();
    }

    public SpassFingerprint(Context context) {
    }

    public boolean hasRegisteredFinger() {
        throw notSupported();
    }

    public void startIdentify(IdentifyListener listener) {
        throw notSupported();
    }

    public void cancelIdentify() {
        throw notSupported();
    }

    private static UnsupportedOperationException notSupported() {
        return new UnsupportedOperationException("Fingerprint Service is not supported in the platform.");
    }
}
