/*
 * Builds ManifestVeridiumSDKModel instances from licence data, using the application context and a
 * secure key-value store factory. Each createModel call makes a new model and a new store factory.
 */
package com.drateria.mobilesdk.model;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDKModelFactory;
import com.drateria.sdk.defaultdata.SecureKVStoreFactory;
import com.drateria.sdk.model.ManifestVeridiumSDKModel;

public class MyVeridiumSDKModelFactory implements IVeridiumSDKModelFactory {

    private final Context appContext;

    public MyVeridiumSDKModelFactory(Context context){
        if (context == null) {
            throw new IllegalArgumentException("Null context");
        }
          // Holding the application context keeps the factory from pinning whatever context the
          // caller passed in.
          appContext = context.getApplicationContext();
    }

    @Override
    public ManifestVeridiumSDKModel createModel(String licenceData) {
        return new ManifestVeridiumSDKModel(licenceData, appContext, new SecureKVStoreFactory(appContext));
    }
}
