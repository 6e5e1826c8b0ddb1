package com.drateria.sdk.drateria;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.drateria.sdk.IVeridiumSDKModel;
import com.drateria.sdk.IVeridiumSDKModelFactory;
import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.request.UnlockClientRequest;
import com.drateria.sdk.client.api.response.UnlockClientResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.client.listeners.IDrateRiaStatusListener;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.biometrics.packaging.IBiometricTemplatePackager;
import com.drateria.sdk.model.exception.SDKInitializationException;

import java.util.HashMap;
import java.util.Map;

/**
 * The SDK on top of the biometric SDK. init, once per process, makes the biometric SDK's model
 * with the SDK licence of the application's manifest and registers the modules. Each instance
 * owns the client of one server endpoint and restores its connection when a call needs the
 * device certificate.
 */
public class VeridiumIDSDK implements IDrateRiaStatusListener {

    /**
     * The application's meta-data that holds the SDK licence.
     */
    private static final String META_DATA_LICENCE = "com.drateria.sdk.LICENSE";

    /**
     * Keyed by biometric UID, so each UID has one packager. Reached only under the class lock.
     */
    private static final Map<String, IBiometricTemplatePackager> sPackagers = new HashMap<>();

    /**
     * Written by init and read by the constructor, both under the class lock.
     */
    private static IVeridiumSDKModel sSdkModel;

    private static IVeridiumIDSDKModelFactory sIdModelFactory;

    private final DrateRiaClient mDrateRiaClient;

    /**
     * Needs init to have run; the client starts locked on the endpoint's default certificate.
     */
    public VeridiumIDSDK(IDrateRiaEndpointConfiguration endpointConfiguration) {
        IVeridiumSDKModel sdkModel;
        IVeridiumIDSDKModelFactory idModelFactory;
        // Reading both under the lock gives a pair from the same init, visible across threads.
        synchronized (VeridiumIDSDK.class) {
            sdkModel = sSdkModel;
            idModelFactory = sIdModelFactory;
        }
        if (idModelFactory == null) {
            throw new IllegalStateException("VeridiumIDSDK.init was not called");
        }
        // Passes this as the status listener, so the client calls recoverConnection.
        mDrateRiaClient = new DrateRiaClient(idModelFactory.createModel(sdkModel, endpointConfiguration), this);
    }

    /**
     * The biometric SDK itself, with its licence check, is made on first use (VeridiumSDK). The
     * modules given here need no licence of their own and start at once; modules added later
     * with VeridiumSDK.addModules start when their licence arrives.
     */
    public static synchronized void init(Context context,
                                         IVeridiumSDKModelFactory sdkModelFactory,
                                         IVeridiumIDSDKModelFactory idModelFactory,
                                         IVeridiumSDKModuleInitializer... modules) throws SDKInitializationException {
        // A second init replaces the model and the factory. Instances made before keep their
        // client model. A missing licence is passed on as null.
        sSdkModel = sdkModelFactory.createModel(readLicence(context));
        sIdModelFactory = idModelFactory;
        VeridiumSDK.setModel(sSdkModel);
        VeridiumSDK.addModules(modules);
        // Modules are started only after VeridiumSDK has them.
        for (IVeridiumSDKModuleInitializer module : modules) {
            module.initializeModule(context);
        }
    }

    /**
     * Registers the packager of one biometric, replacing the one registered before for it.
     */
    public static synchronized void registerPackager(IBiometricTemplatePackager packager) {
        sPackagers.put(packager.getSupportedBiometricUID(), packager);
    }

    /**
     * @return the licence, or null when the manifest carries none
     */
    private static String readLicence(Context context) {
        Bundle metaData;
        try {
            metaData = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData;
        } catch (PackageManager.NameNotFoundException e) {
            // The unchecked exception replaces the checked one, so init's callers need not handle
            // it.
            throw new IllegalStateException("The application's own package is not installed", e);
        }
        // No meta-data or no licence key both give null.
        return metaData != null ? metaData.getString(META_DATA_LICENCE) : null;
    }

    public DrateRiaClient getDrateRiaClient() {
        return mDrateRiaClient;
    }

    /**
     * A registered device unlocks its stored certificate; without one, or when the unlock fails,
     * the waiting calls go on as they are and meet the server's answer.
     */
    @Override
    public void recoverConnection() {
        // Every path ends in notifyConnectionRecoveryCompleted, so the waiting calls resume
        // whatever happens.
        if (!mDrateRiaClient.isRegistered()) {
            mDrateRiaClient.notifyConnectionRecoveryCompleted();
            return;
        }
        mDrateRiaClient.unlockClient(new IDrateRiaListener<UnlockClientRequest, UnlockClientResponse>() {
            @Override
            public void onSuccess(UnlockClientResponse response) {
                mDrateRiaClient.notifyConnectionRecoveryCompleted();
            }

            @Override
            public void onFailure(UnlockClientRequest request, Throwable error) {
                // An unlock failure is only logged; recovery still completes.
                Timber.w(error, "Unlocking the client failed");
                mDrateRiaClient.notifyConnectionRecoveryCompleted();
            }
        });
    }
}
