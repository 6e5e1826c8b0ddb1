/*
 * Moves a PIN authenticator error between the activity and its caller as a Bundle. toBundle writes
 * the code and message under the two keys below, and fromBundle reads them back with the same
 * keys.
 */
package com.drateria.sdk.authenticator.pin;

import android.os.Bundle;

/**
 * Why the PIN authenticator could not answer, as an error code and message.
 */
public class PinAuthenticatorErrorResponse {

    private static final String KEY_ERROR_CODE = "com.drateria.sdk.authenticator.pin.ERROR_CODE";
    private static final String KEY_ERROR_MESSAGE = "com.drateria.sdk.authenticator.pin.ERROR_MESSAGE";

    private final int mErrorCode;
    private final String mErrorMessage;

    public PinAuthenticatorErrorResponse(int errorCode, String errorMessage) {
        mErrorCode = errorCode;
        mErrorMessage = errorMessage;
    }

    /**
     * A bundle without the code key yields 0, and one without the message yields null, because
     * those are the defaults of Bundle.getInt and getString.
     */
    public static PinAuthenticatorErrorResponse fromBundle(Bundle bundle) {
        return new PinAuthenticatorErrorResponse(bundle.getInt(KEY_ERROR_CODE), bundle.getString(KEY_ERROR_MESSAGE));
    }

    public Bundle toBundle() {
        Bundle bundle = new Bundle();
        bundle.putInt(KEY_ERROR_CODE, mErrorCode);
        bundle.putString(KEY_ERROR_MESSAGE, mErrorMessage);
        return bundle;
    }

    public int getErrorCode() {
        return mErrorCode;
    }

    public String getErrorMessage() {
        return mErrorMessage;
    }
}
