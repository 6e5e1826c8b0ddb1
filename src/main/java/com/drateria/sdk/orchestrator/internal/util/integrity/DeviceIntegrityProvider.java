package com.drateria.sdk.orchestrator.internal.util.integrity;

import android.content.Context;

import c.a.a.b.d.SafetyNetClient;
import c.a.a.b.d.SafetyNetClientFactory;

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

    public LocalIntegrityService getLocalIntegrityService() {
        return new LocalIntegrityService(mContext);
    }

    public SafetyNetAttestationService getSafetyNetAttestationService(String apiKey) {
        final SafetyNetClient safetyNetClient = SafetyNetClientFactory.create(mContext);
        return new SafetyNetAttestationService(safetyNetClient, apiKey);
    }
}
