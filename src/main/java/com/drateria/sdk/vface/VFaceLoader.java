/*
 * Runs engine initialisation once per process using double-checked locking on the class, and keeps
 * the init result in a static field. Any result other than the three success codes throws Error
 * from the constructor. In that case sInstance stays null, so a later call tries to initialise
 * again.
 */
package com.drateria.sdk.vface;

import android.content.Context;

public class VFaceLoader {
    private static final String LOG_TAG = VFaceLoader.class.getCanonicalName();

    private volatile static VFaceLoader sInstance;
    private static volatile VFaceIntegrationWrapper.InitResult initResult;

    private VFaceLoader(Context context, String licence)  {
        initResult = VFaceIntegrationWrapper.init(licence,context);
        switch(initResult) {
            case Success:
            case SuccessWithGrace:
            case SuccessAlreadyInitted:
                break;
            default:
                throw new Error("VFaceID Failed to init. Code:" + initResult.getCode());
        }
    }

    public static VFaceLoader safeStaticLoading(Context context,String licence) {
        if (sInstance == null) {
            synchronized (VFaceLoader.class) {
                if (sInstance == null) {
                    // The application context, rather than the caller's context, is what reaches
                    // VFaceIntegrationWrapper.init.
                    sInstance = new VFaceLoader(context.getApplicationContext(),licence);
                }
            }
        }
        return sInstance;
    }

    /**
     * Throws Error if no loader has been created yet; otherwise returns the stored init result.
     */
    public VFaceIntegrationWrapper.InitResult getVFaceLicenseStatus() {
        if (sInstance == null) {
            throw new Error("Must initialize VFace first");
        }
        return initResult;
    }

    public static VFaceLoader getInstance() {
        return sInstance;
    }
}
