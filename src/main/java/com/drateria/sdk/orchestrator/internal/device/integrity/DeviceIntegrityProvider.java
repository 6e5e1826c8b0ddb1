package com.drateria.sdk.orchestrator.internal.device.integrity;

import android.content.Context;

import com.drateria.mobilesdk.client.VeridiumConfiguration;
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

    public DeviceIntegrityProvider(Context context) {
        mContext = context;
    }

    public DeviceIntegrityProvider(Context context, VeridiumConfiguration configuration) {
        this(context);
    }

    public LocalIntegrityService getLocalIntegrityService() {
        return new LocalIntegrityService(mContext);
    }

    public SafetyNetAttestationService getSafetyNetAttestationService(String apiKey) {
        final SafetyNetClient safetyNetClient = SafetyNet.getClient(mContext);
        return new SafetyNetAttestationService(safetyNetClient, apiKey);
    }
}
