package com.drateria.sdk.fourf;

import android.content.Context;

/**
 * STAND-IN for the loader of the maker's four-finger engine (a native library, not served). No 4F
 * licence exists here, so the engine's own licence check refuses every licence: loading throws
 * and the module never starts. A later issue completes the 4F module.
 */
public class FourFLoader {

    private FourFLoader() {
    }

    /**
     * Refuses the licence, as the engine does for a licence it cannot verify.
     */
    public static FourFLoader safeStaticLoading(Context context, String licence) {
        throw new Error("4F Failed to init. Code:" + FourFIntegrationWrapper.InitResult.FailLicenceDecode.getCode());
    }

    public FourFIntegrationWrapper.InitResult getFourFLicenseStatus() {
        return FourFIntegrationWrapper.InitResult.FailLicenceDecode;
    }

    /**
     * Returns null: loading never succeeds here.
     */
    public static FourFLoader getInstance() {
        return null;
    }
}
