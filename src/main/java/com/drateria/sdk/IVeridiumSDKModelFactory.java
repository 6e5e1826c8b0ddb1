package com.drateria.sdk;

/**
 * Makes the biometric SDK's model for an SDK licence.
 */
public interface IVeridiumSDKModelFactory {

    /**
     * Called with the licence data as given to the factory.
     */
    IVeridiumSDKModel createModel(String licenceData);
}
