package com.drateria.sdk.orchestrator.internal.device.integrity;

/**
 * The native integrity check that the isolated service runs, bound by the vidc library.
 */
public class NativeIntegrityService {

    static {
        // Loads the library before the native method a() can be bound. A missing library throws
        // UnsatisfiedLinkError on the class's first use.
        System.loadLibrary("vidc");
    }

    /** True when the native checks find the device compromised. */
    public static native boolean a();
}
