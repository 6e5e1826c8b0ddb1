/*
 * Initialises the FourF engine once with a licence and keeps the outcome: safeStaticLoading builds
 * the single instance under a class lock, and the constructor stores the init status and throws an
 * Error for any failure code. After that Error no instance is kept, so getInstance returns null
 * and a later call tries init again.
 */
package com.drateria.sdk.fourf;

import android.content.Context;

public class FourFLoader {

    private volatile static FourFLoader sInstance;
    /**
     * Static rather than per instance, so it holds the status of the last init attempt, a failed
     * one included.
     */
    private static volatile FourFIntegrationWrapper.InitResult initResult;

    private FourFLoader(Context context, String licence) {
        initResult = FourFIntegrationWrapper.init(licence, context);
        switch (initResult) {
            case Success:
            case SuccessWithGrace:
            case SuccessAlreadyInitted:
                break;
            default:
                throw new Error("4F Failed to init. Code:" + initResult.getCode());
        }
    }

    /**
     * Init runs at most once per successful load; the application context is passed so an
     * Activity is not retained.
     */
    public static FourFLoader safeStaticLoading(Context context, String licence) {
        if (sInstance == null) {
            synchronized (FourFLoader.class) {
                if (sInstance == null) {
                    sInstance = new FourFLoader(context.getApplicationContext(), licence);
                }
            }
        }
        return sInstance;
    }

    public FourFIntegrationWrapper.InitResult getFourFLicenseStatus() {
        return initResult;
    }

    public static FourFLoader getInstance() {
        return sInstance;
    }
}
