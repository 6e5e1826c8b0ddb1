/*
 * Holds SDK settings assembled once through the nested Builder, which is created with an
 * Application, optionally configured, and then turned into a configuration by build(). The secure
 * flag, module initializers, Play Integrity cloud project and debug default are fixed at build
 * time. Debug, verbose, location, waiting time and accuracy are read from and written to the
 * shared AppPreferences instance on every call. Those five values are therefore never cached here
 * and outlast this object.
 */
package com.drateria.mobilesdk.client;

import android.app.Application;

import com.drateria.mobilesdk.model.data.persistence.AppPreferences;
import com.drateria.sdk.IVeridiumSDKModuleInitializer;
import com.drateria.sdk.orchestrator.internal.core.LoggingConfiguration;

import java.util.LinkedList;
import java.util.List;

public class VeridiumConfiguration {
    /**
     * The prefixed keys name values already stored in preferences, so renaming one loses the value
     * saved under the old name.
     */
    private static final String KEY_PREFIX = "com.drateria.mobilesdk.";
    private static final String KEY_DEBUG_ENABLED_PREF = KEY_PREFIX + "setDebugEnabled";
    private static final String KEY_DEBUG_VERBOSE_MODE_PREF = KEY_PREFIX + "verboseEnabled";
    private static final String KEY_LOCATION_ENABLED_PREF = KEY_PREFIX + "setLocationEnabled";
    private static final String KEY_DEBUG_WAITING_TIME_PREF = KEY_PREFIX + "setWaitingTime";
    private static final String KEY_DEBUG_ACCURACY_PREF = KEY_PREFIX + "setAccuracy";

    /**
     * Only consulted as the fallback when no debug preference has been stored yet.
     */
    private final boolean mDebugEnabledDefault;
    private final boolean mSecureEnabled;
    private final List<IVeridiumSDKModuleInitializer> mModules;
    private final AppPreferences mPreferences;
    /**
     * Stays null unless Builder.setPlayIntegrityCloudProject was called.
     */
    private final Long mPlayIntegrityCloudProject;

    private VeridiumConfiguration(Builder builder) {
        mPreferences = AppPreferences.getInstance(builder.mApplication);
        mDebugEnabledDefault = builder.mDebugEnabled;
        mSecureEnabled = builder.mSecureEnabled;
        // The builder's list object itself is kept, so modules added through the same builder
        // after build() also appear here.
        mModules = builder.mModules;
        mPlayIntegrityCloudProject = builder.mPlayIntegrityCloudProject;
    }

    public int getAccuracy() {
        // Falls back to 1500 when no accuracy has been stored.
        return mPreferences.getIntPreferences(KEY_DEBUG_ACCURACY_PREF, 1500); //TODO define contants
    }

    public List<IVeridiumSDKModuleInitializer> getModules() {
        return mModules;
    }
    public Long getPlayIntegrityCloudProject() { return mPlayIntegrityCloudProject; }

    public int getWaitingTime() {
        // Falls back to 15 when no waiting time has been stored.
        return mPreferences.getIntPreferences(KEY_DEBUG_WAITING_TIME_PREF, 15); //TODO define contants
    }

    /**
     * Defaults to the value given to the builder and may be modified by the app
     */
    public boolean isDebugEnabled() {
        // Once setDebugEnabled has stored a value, that value wins and the builder's default is
        // ignored.
        return mPreferences.getBoolPreferences(KEY_DEBUG_ENABLED_PREF, mDebugEnabledDefault);
    }

    /**
     * False by default and will be modified by the app
     */
    public boolean isLocationEnabled() {
        return mPreferences.getBoolPreferences(KEY_LOCATION_ENABLED_PREF, false);
    }

    public boolean isSecureEnabled() {
        return mSecureEnabled;
    }

    /**
     * False by default and will be modified by the app
     */
    public boolean isVerboseEnabled() {
        return mPreferences.getBoolPreferences(KEY_DEBUG_VERBOSE_MODE_PREF, false);
    }

    public void setAccuracy(int accuracy) {
        mPreferences.setPreferences(KEY_DEBUG_ACCURACY_PREF, accuracy);
    }

    public void setDebugEnabled(boolean debugEnabled) {
        mPreferences.setPreferences(KEY_DEBUG_ENABLED_PREF, debugEnabled);
        // Also switches the logging level at once, to 3 when enabled and -1 otherwise;
        // isDebugEnabled never touches logging, so only this setter keeps the two in step.
        LoggingConfiguration.setLevel(debugEnabled? 3: -1);
    }

    public void setLocationEnabled(boolean enabled) {
        mPreferences.setPreferences(KEY_LOCATION_ENABLED_PREF, enabled);
    }

    public void setVerboseModeEnabled(boolean enabled) {
        mPreferences.setPreferences(KEY_DEBUG_VERBOSE_MODE_PREF, enabled);
    }

    public void setWaitingTime(int time) {
        mPreferences.setPreferences(KEY_DEBUG_WAITING_TIME_PREF, time);
    }

    public static class Builder {
        private Application mApplication;
        private Boolean mDebugEnabled;
        private Boolean mSecureEnabled;
        private List<IVeridiumSDKModuleInitializer> mModules;
        private String mSenderId;
        private Long mPlayIntegrityCloudProject;

        public Builder(Application application) {
            mApplication = application;
            // Seeded from the stored preference, or false if none is stored, so building without
            // setDebugEnabled keeps the debug default as it was.
            mDebugEnabled = AppPreferences.getInstance(application).getBoolPreferences(KEY_DEBUG_ENABLED_PREF, false);
            // Secure mode is on unless setSecureEnabled(false) is called.
            mSecureEnabled = true;
            mModules = new LinkedList<>();
        }

        public VeridiumConfiguration build() {
            return new VeridiumConfiguration(this);
        }

        public Builder setDebugEnabled(boolean enabled) {
            mDebugEnabled = enabled;
            return this;
        }

        /**
         * The primitive argument is boxed, so a value is non-null once this has been called.
         */
        public Builder setPlayIntegrityCloudProject(long cloudProject) {
            mPlayIntegrityCloudProject = cloudProject;
            return this;
        }

        public Builder setSecureEnabled(boolean enabled) {
            mSecureEnabled = enabled;
            return this;
        }

        /**
         * Modules are appended in call order, and the same module added twice appears twice.
         */
        public Builder with(IVeridiumSDKModuleInitializer module) {
            mModules.add(module);
            return this;
        }
    }
}
