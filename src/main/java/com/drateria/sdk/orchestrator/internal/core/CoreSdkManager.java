package com.drateria.sdk.orchestrator.internal.core;

import android.content.Context;

import com.drateria.sdk.IVeridiumSDK;
import com.drateria.sdk.VeridiumSDK;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.drateria.VeridiumIDSDK;
import com.drateria.sdk.licensing.LicensingService;
import com.drateria.sdk.licensing.exception.LicenseException;
import com.drateria.sdk.orchestrator.internal.pairing.model.Environment;

/**
 * The core SDKs of one paired environment: the process's biometric SDK and the environment's own
 * VeridiumIDSDK, whose client talks to the environment's server.
 */
public class CoreSdkManager {

    /**
     * Null until initialize runs; getVeridiumIDSDK throws until then.
     */
    private VeridiumIDSDK mVeridiumIDSDK;

    /**
     * The biometric SDK checks its licence itself (VeridiumSDK), so neither argument is kept.
     */
    public CoreSdkManager(Context context, LicensingService licensingService) {
    }

    /**
     * Builds the environment's client from its websec URL, default certificate and server pins.
     * Called again, it replaces the client.
     */
    public synchronized void initialize(Environment environment) {
        // Replacing the client drops the reference to the old one; anyone who already fetched it
        // keeps using it.
        mVeridiumIDSDK = new VeridiumIDSDK(new IDrateRiaEndpointConfiguration(environment.websecUrl,
                environment.defaultCertificate, environment.defaultCertificatePassword,
                environment.serverCertificatePins));
    }

    /**
     * Synchronized with initialize, so a reader sees the client of the last completed call.
     */
    public synchronized VeridiumIDSDK getVeridiumIDSDK() {
        if (mVeridiumIDSDK == null) {
            throw new IllegalStateException("The environment's core SDK is not initialized");
        }
        return mVeridiumIDSDK;
    }

    /**
     * The SDK already passed its licence check when the SDK started, so a refusal here means it
     * was not started.
     */
    public IVeridiumSDK getVeridiumSDK() {
        try {
            // Not synchronized: the singleton belongs to the process, not to one environment.
            return VeridiumSDK.getSingleton();
        } catch (LicenseException e) {
            throw new IllegalStateException("VeridiumSDK was not initialized correctly", e);
        }
    }
}
