package com.drateria.sdk.drateria;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.client.IVeridiumIDSDKModel;

/**
 * Makes the client model for one server endpoint on top of the SDK's model.
 */
public interface IVeridiumIDSDKModelFactory {

    /**
     * Called once per VeridiumIDSDK instance with the model the last init made.
     */
    IVeridiumIDSDKModel createModel(IVeridiumSDKModel sdkModel, IDrateRiaEndpointConfiguration idConfig);
}
