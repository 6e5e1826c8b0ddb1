package com.drateria.mobilesdk.model;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.client.DefaultVeridiumIDSDKModel;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.net.http.VeridiumIDHTTPTransportFactory;
import com.drateria.sdk.drateria.IVeridiumIDSDKModelFactory;

/**
 * Builds the client model and pairs it with the HTTP transport factory. Every call creates a new
 * model and a new transport factory.
 */
public class MyVeridiumIDSDKModelFactory implements IVeridiumIDSDKModelFactory {

    /**
     * Instantiates a new IVeridiumIDSDKModel
     *
     * @param sdkModel the IVeridiumSDKModel and its configuration
     * @param idConfig the IDrateRia configuration
     * @return the new IVeridiumIDSDKModel
     */
    @Override
    public IVeridiumIDSDKModel createModel(IVeridiumSDKModel sdkModel, IDrateRiaEndpointConfiguration idConfig) {
        return new DefaultVeridiumIDSDKModel(
                sdkModel,
                idConfig,
                new VeridiumIDHTTPTransportFactory());
    }
}
