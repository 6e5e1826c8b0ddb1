package com.drateria.sdk.licensing;

import android.content.Context;

import com.drateria.sdk.model.domain.LicenseStatus;

/**
 * STAND-IN for the maker's licence validator (a native library that checks a licence's signature
 * and unwraps its content). No licence key exists for it here, so it refuses every licence: it
 * never calls the listener, reports a cryptographic failure and unwraps nothing. The licence checks
 * that call it stay in force; tests begin behind them with a test-scope shadow of this class.
 */
public final class LicensingWrapper {

    private LicensingWrapper() {
    }

    public static int validateLicence(Context context, String licence, ILicensingListener listener) {
        return LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode();
    }

    public static int decryptMessage(Context context, String message, ILicensingListener listener) {
        return LicenseStatus.CRYPTOGRAPHIC_FAILURE.getCode();
    }

    public static String extractLicenceFeatures(String licence) {
        return null;
    }
}
