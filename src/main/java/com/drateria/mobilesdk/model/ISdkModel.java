/*
 * Declares the SDK model's setup steps: server configuration, general and per-modality biometric
 * initialization, access to the SDK object, and the FourF license result.
 */
package com.drateria.mobilesdk.model;

import com.drateria.mobilesdk.model.business.server.DrateRiaServerConfiguration;
import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.fourf.FourFIntegrationWrapper;

public interface ISdkModel {

    void initializeVeridiumSDKServer(DrateRiaServerConfiguration serverConfiguration);

    void initializeVeridiumSDKBiometrics();

    IVeridiumSDK getSdk();

    void initializeVFaceSDKBiometric();
    void initializeFourFSDKBiometric();

    FourFIntegrationWrapper.InitResult getFourFLicenseStatus();
}
