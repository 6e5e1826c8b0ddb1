/*
 * Registers the platform biometric module under the id TOUCHID. initializeModule discards the
 * authenticator it creates, because constructing it is what publishes the static availability
 * flags.
 */
package com.drateria.sdk.biometric;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDKModuleInitializer;

public class PlatformBiometricModuleInitializer implements IVeridiumSDKModuleInitializer {

    @Override
    public String getId() {
        return PlatformBiometricAuthenticator.UID;
    }

    @Override
    public void setLicense(String licenseString) {

    }

    @Override
    public String getVersion() {
        return null;
    }

    @Override
    public void initializeModule(Context context) {
        PlatformBiometricAuthenticator.from(context);
    }

}
