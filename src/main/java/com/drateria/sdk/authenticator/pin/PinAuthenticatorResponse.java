package com.drateria.sdk.authenticator.pin;

import android.os.Bundle;

/**
 * What the PIN authenticator gives back: the PIN entered and, when it was asked to sign, the
 * signature of the transaction text made with the profile's PIN key (null otherwise).
 */
public class PinAuthenticatorResponse {

    private static final String KEY_SIGNED_DATA = "com.drateria.sdk.authenticator.pin.SIGNED_DATA";
    private static final String KEY_PIN_CODE = "com.drateria.sdk.authenticator.pin.PIN_CODE";

    private final byte[] mSignedData;
    private final String mPinCode;

    /**
     * signedData is null for enrollment and for authentication without signing metadata; the PIN
     * is always set by the activity.
     */
    public PinAuthenticatorResponse(byte[] signedData, String pinCode) {
        mSignedData = signedData;
        mPinCode = pinCode;
    }

    /**
     * A missing signature reads back as null, the same as when no signing was asked. The same goes
     * for a missing PIN.
     */
    public static PinAuthenticatorResponse fromBundle(Bundle bundle) {
        return new PinAuthenticatorResponse(bundle.getByteArray(KEY_SIGNED_DATA), bundle.getString(KEY_PIN_CODE));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putByteArray(KEY_SIGNED_DATA, mSignedData);
        bundle.putString(KEY_PIN_CODE, mPinCode);
        return bundle;
    }

    public byte[] getSignedData() {
        return mSignedData;
    }

    public String getPinCode() {
        return mPinCode;
    }
}
