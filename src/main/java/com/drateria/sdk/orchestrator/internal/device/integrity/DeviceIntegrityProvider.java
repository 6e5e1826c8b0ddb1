/*
 * Builds the integrity-checking services for one Context: a local check service, a Play Integrity
 * service tied to an optional cloud project number, and a SafetyNet attestation service for a
 * caller-supplied API key. The static initializer loads the native library once per class load,
 * before either native method can be called.
 */
package com.drateria.sdk.orchestrator.internal.device.integrity;

import android.content.Context;

import com.drateria.mobilesdk.client.VeridiumConfiguration;
import com.drateria.sdk.integration.gms.play.PlayIntegrityService;
import com.google.android.gms.safetynet.SafetyNet;
import com.google.android.gms.safetynet.SafetyNetClient;

public class DeviceIntegrityProvider {

    static {
        System.loadLibrary("vidc");
    }

    // Native entry points; their names are bound by the vidc library.
    public static native boolean a();

    public static native void b();

    private final Context mContext;
    private final Long mPlayIntegrityCloudProject;

    public DeviceIntegrityProvider(Context context) {
        mContext = context;
        // With no configuration the project number stays null, and that null is handed on to every
        // PlayIntegrityService this provider creates.
        mPlayIntegrityCloudProject = null;
    }

    public DeviceIntegrityProvider(Context context, VeridiumConfiguration configuration) {
        mContext = context;
        mPlayIntegrityCloudProject = configuration.getPlayIntegrityCloudProject();
    }

    /**
     * Each call creates a new service; LocalIntegrityService keeps the application context derived
     * from mContext, not mContext itself.
     */
    public LocalIntegrityService getLocalIntegrityService() {
        return new LocalIntegrityService(mContext);
    }

    /**
     * Play Integrity tokens for the configuration's cloud project, if it names one.
     */
    public PlayIntegrityService getPlayIntegrityService() {
        return new PlayIntegrityService(mContext, mPlayIntegrityCloudProject);
    }

    public SafetyNetAttestationService getSafetyNetAttestationService(String apiKey) {
        final SafetyNetClient safetyNetClient = SafetyNet.getClient(mContext);
        return new SafetyNetAttestationService(safetyNetClient, apiKey);
    }
}
