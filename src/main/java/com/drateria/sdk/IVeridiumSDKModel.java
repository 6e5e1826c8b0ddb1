package com.drateria.sdk;

import android.content.Context;

/**
 * The biometric SDK's model: what the SDK and the models built on it need from the host.
 */
public interface IVeridiumSDKModel {

    Context getContext();

    /**
     * @return the tag of the SDK instance the model makes, or null for the default instance
     */
    String getTag();

    /**
     * @return the SDK licence the instance is validated with
     */
    String getLicense();

    /**
     * The configuration through which the SDK finds its components.
     */
    IVeridiumSDKConfiguration getConfiguration();
}
