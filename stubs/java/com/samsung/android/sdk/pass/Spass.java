package com.samsung.android.sdk.pass;

/**
 * STAND-IN for the Samsung Pass SDK (a vendor jar, not served): only what the platform fingerprint
 * module calls. It reports the fingerprint feature absent, as on a device without Samsung Pass.
 */
public class Spass {

    public static final int DEVICE_FINGERPRINT = 0;

    /**
     * Answers false for every feature: no Samsung Pass is here.
     */
    public boolean isFeatureEnabled(int type) {
        return false;
    }
}
