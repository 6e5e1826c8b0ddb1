package com.drateria.sdk.orchestrator.internal.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.drateria.sdk.security.SimpleAndroidKeyStore;

/**
 * Moves the configuration of the single environment that older versions kept into the storage of
 * paired environments.
 */
public final class MigrationHelper {

    /**
     * Holds only a static entry point, so the private constructor keeps the class from being
     * instantiated.
     */
    private MigrationHelper() {
    }

    /**
     * This version has no legacy configuration to move: no code in it stores the single-server
     * configuration (DrateRiaServerConfiguration) under any key, so every environment already
     * lives in the current storage and there is nothing to do.
     */
    public static void migrateLegacyEnvironmentConfiguration(Context context, SharedPreferences sdkPreferences,
                                                             SimpleAndroidKeyStore keyStore) {
    }
}
