package com.drateria.sdk.authenticator.certificate;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;

/**
 * Registers the certificate authenticator module under the "CERTIFICATE" id; the module keeps no
 * licence and has nothing to set up at start.
 */
public class CertificateAuthenticatorModuleInitializer implements IVeridiumSDKModuleInitializer {

    public static final String UID = "CERTIFICATE";

    @Override
    public String getId() {
        return UID;
    }

    @Override
    public String getVersion() {
        return null;
    }

    /**
     * Any licence passed in is dropped, because the module keeps none.
     */
    @Override
    public void setLicense(String licence) {

    }

    /**
     * There is nothing to set up, so this never throws SDKInitializationException.
     */
    @Override
    public void initializeModule(Context context) {

    }
}
