package com.drateria.sdk;

import com.drateria.sdk.licensing.exception.LicenseException;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The process's biometric SDK: the instance made from the model VeridiumIDSDK.init sets, the
 * registry of biometric modules, and the secure-window flag of the SDK's screens.
 */
public final class VeridiumSDK {

    /**
     * LinkedHashMap keeps modules in the order they were added, and getModules hands that order
     * on.
     */
    private static final Map<String, IVeridiumSDKModuleInitializer> sModules = new LinkedHashMap<>();

    private static IVeridiumSDKModel sModel;

    private static IVeridiumSDK sInstance;

    /**
     * The flag's accessors are not synchronized, so volatile makes each read see the latest write
     * from any thread.
     */
    private static volatile boolean sSecureEnabled;

    private VeridiumSDK() {
    }

    /**
     * A new model replaces the instance made from the previous one.
     */
    public static synchronized void setModel(IVeridiumSDKModel model) {
        sModel = model;
        // Clearing the instance makes the next getSingleton build one from the new model.
        sInstance = null;
    }

    /**
     * Made on first use; its constructor validates the model's licence, so a refused licence
     * throws here and leaves no instance behind.
     */
    public static synchronized IVeridiumSDK getSingleton() throws LicenseException {
        // Precondition: setModel must already have run.
        if (sModel == null) {
            throw new IllegalStateException("VeridiumSDK has no model: VeridiumIDSDK.init was not called");
        }
        if (sInstance == null) {
            // When the constructor throws, sInstance stays null, so the next call tries the
            // licence again.
            sInstance = new VeridiumSDKImpl(sModel);
        }
        return sInstance;
    }

    /**
     * The instance whose model carries the tag; a null tag names the default instance, whose
     * intents carry no tag.
     */
    public static synchronized IVeridiumSDK getMultiton(String tag) throws LicenseException {
        // Only the current model's tag matches, so every accepted tag, and null, resolves to the
        // one singleton.
        if (tag != null && (sModel == null || !tag.equals(sModel.getTag()))) {
            throw new IllegalArgumentException("No VeridiumSDK instance is tagged " + tag);
        }
        return getSingleton();
    }

    /**
     * Registers the modules by id, replacing a module registered earlier under the same id. A
     * module starts when its licence reaches IVeridiumSDK.init.
     */
    public static synchronized void addModules(IVeridiumSDKModuleInitializer... modules) {
        for (IVeridiumSDKModuleInitializer module : modules) {
            sModules.put(module.getId(), module);
        }
    }

    /**
     * @return a copy of the registry, by module id in the order the modules were added
     */
    public static synchronized Map<String, IVeridiumSDKModuleInitializer> getModules() {
        // Changes made to the returned copy do not reach the registry.
        return new LinkedHashMap<>(sModules);
    }

    public static void setSecureEnabled(boolean secureEnabled) {
        sSecureEnabled = secureEnabled;
    }

    public static boolean isSecureEnabled() {
        return sSecureEnabled;
    }
}
