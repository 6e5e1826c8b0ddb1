package com.drateria.sdk;

import android.content.Context;

import com.drateria.sdk.model.exception.SDKInitializationException;

/**
 * A biometric module of the SDK, registered under its id; it starts with its own licence.
 */
public interface IVeridiumSDKModuleInitializer {

    /**
     * This id is the registry key in VeridiumSDK.addModules, so a later module with the same id
     * replaces this one.
     */
    String getId();

    /**
     * @return the module's version, or null when it has none to report
     */
    String getVersion();

    void setLicense(String licence);

    void initializeModule(Context context) throws SDKInitializationException;
}
