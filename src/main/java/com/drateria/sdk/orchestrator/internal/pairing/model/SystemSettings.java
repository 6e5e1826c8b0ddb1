/*
 * Wraps a string-to-string settings map in a read-only view and exposes typed getters for known
 * keys, each parsing the stored text on every call. Booleans, ints and longs fall back to defaults
 * when a key is missing or its text fails to parse. Comma-separated values become lists or sorted
 * sets, and one key holds a JSON array decoded with the supplied Gson. A nested class carries
 * minimum OS, patch and app versions for device compliance.
 */
package com.drateria.sdk.orchestrator.internal.pairing.model;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.util.Strings;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;

/**
 * Basic data structure used for holding Veridium ID related configuration parameters.
 * <p>
 * NOTE: Only certain keys are supported at the moment.
 */
public class SystemSettings {

    /**
     * Map keys are matched exactly and case-sensitively, so each constant's text must equal the
     * key spelling used in the supplied map; the naming style differs from key to key.
     */
    public static final String KEY_DEMO_BANK_URL = "demo-bank-url";

    public static final String KEY_HELP_URL = "helpUrl";

    public static final String KEY_LOCATION_ATTRIBUTES_FILTER = "locationAttributeFilter";

    public static final String KEY_LOCATION_COORDINATES_PRECISION = "locationCoordinatesPrecision";

    public static final String KEY_IS_HARDWARE_ENCRYPTION_REQUIRED = "is-hardware-encryption-required";

    public static final String KEY_IS_KEY_BIOMETRIC_PROTECTION_ENABLED = "is-key-biometric-protection-enable";

    public static final String KEY_DISPLAY_SESSION_CONTEXT_MAP = "display-session-context-map";

    public static final String KEY_SHOW_RESET_PIN_OPTION = "show-reset-pin-option";

    public static final String KEY_IS_UBA_ENABLED = "is-uba-enabled";

    public static final String KEY_IS_UBA_RESULT_SUPPRESSED = "is-uba-result-suppressed";

    public static final String KEY_LOCATION_SERVICES_REQUIRED = "locationServicesRequired";

    public static final String KEY_PRECISE_LOCATION_FLAG = "preciseLocationServicesRequired";

    public static final String KEY_PLAY_INTEGRITY_VALIDATION_ENABlED = "isPlayIntegrityValidationEnabled";

    public static final String KEY_PERMITTED_KEYBOARDS_LIST = "permitted-keyboard-list";

    public static final String KEY_LOCATION_MAX_WAIT_TIME = "locationMaxWaitTime";

    public static final String KEY_LOCATION_MIN_ACCURACY = "locationMinAccuracy";

    public static final String KEY_ENHANCE_LOCATION_ACCURACY = "enhanceLocationAccuracy";

    public static final String KEY_DEVICE_OS_ENFORCEMENT = "deviceOSEnforcement";

    public static final String KEY_SUPPORT_EMAIL_ADDRESSES = "support-email-addresses";

    /**
     * Used only to decode the JSON list stored under the location attribute filter key.
     */
    private final Gson mGson;
    private final Map<String, String> mSystemSettings;

    public SystemSettings(Gson gson, Map<String, String> systemSettings) {
        this.mGson = gson;
        // Stores a read-only view, not a copy: callers of getAll cannot modify it, but changes
        // made through the original map remain visible, and a null map throws NullPointerException
        // here.
        this.mSystemSettings = Collections.unmodifiableMap(systemSettings);
    }

    private boolean getBoolean(String key) {
        String stringValue = mSystemSettings.get(key);
        // Only the text true, in any letter case, gives true; a missing key, a null value, or text
        // such as yes or 1 gives false.
        return stringValue != null && Boolean.parseBoolean(stringValue);
    }

    private boolean getBoolean(String key, boolean defaultValue) {
        // The default applies only when the key is absent; a present key with unparsable text, say
        // on, returns false even if the default is true.
        if (!mSystemSettings.containsKey(key)) {
            return defaultValue;
        }
        return getBoolean(key);
    }

    private int getInt(String key) {
        String stringValue = mSystemSettings.get(key);
        // -1 marks both a missing key and unparsable text, e.g. 3.5 or 12x, so a stored -1 cannot
        // be told apart from those cases.
        int result = -1;
        if (stringValue != null) {
            try {
                result = Integer.parseInt(stringValue);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    private long getLong(String key, long defaultValue) {
        String stringValue = mSystemSettings.get(key);
        // Missing or unparsable text, e.g. 10s, leaves the default unchanged.
        long result = defaultValue;
        if (stringValue != null) {
            try {
                result = Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Method to return Long from String.
     */
    private Long getLong(String key) {
        String stringValue = mSystemSettings.get(key);
        // Null rather than a default on a missing key or a bad number, so absence stays distinct
        // from zero.
        Long result = null;
        if (stringValue != null) {
            try {
                result = Long.parseLong(stringValue);
            } catch (NumberFormatException e) {
            }
        }
        return result;
    }

    /**
     * Returns string list value based on comma-separated string.
     * <p>
     * e.g.: voice,face => ["voice", "face"]
     */
    private List<String> getStringList(String systemSettingsKey) {
        String stringValue = mSystemSettings.get(systemSettingsKey);
        if (!Strings.isEmpty(stringValue)) {
            // Splits on commas without trimming, so 'a, b' gives 'a' and ' b'; String.split drops
            // trailing empty parts, so 'a,b,' gives two items. Each call returns a new mutable
            // list.
            return new ArrayList<>(Arrays.asList(stringValue.split(",")));
        }
        return new ArrayList<>();
    }

    /**
     * Whether the server should perform enhanced location checks. (default=false)
     */
    public boolean isLocationEnhancedOnServer() {
        return getBoolean(KEY_ENHANCE_LOCATION_ACCURACY, false);
    }

    /**
     * Returns the location attribute filters, parsed from a JSON list.
     */
    public List<String> getLocationFilterAttributes() {
        String value = mSystemSettings.get(KEY_LOCATION_ATTRIBUTES_FILTER);
        // A missing key gives an immutable empty list; a parse failure is logged and also gives an
        // empty list.
        if (value == null) {
            return Collections.emptyList();
        }

        try {
            // The anonymous TypeToken subclass keeps the List<String> element type at runtime,
            // which a plain class literal cannot express.
            Type jsonType = new TypeToken<List<String>>() {
            }.getType();
            // Gson returns null for empty text or the JSON literal null, so such a stored value
            // comes back as null, not an empty list.
            return mGson.fromJson(value, jsonType);
        } catch (Exception e) {
            Timber.w(e, "Could not parse locationFilterAttributes from %s", value);
            return Collections.emptyList();
        }
    }

    /**
     * URL used for login at Demo Bank as a Veridium Service Provider (i.e., Relying Party).
     */
    public String getDemoBankUrl() {
        return mSystemSettings.get(KEY_DEMO_BANK_URL);
    }

    public String getHelpUrl() {
        return mSystemSettings.get(KEY_HELP_URL);
    }

    /**
     * The precision of longitude and latitude (in number of decimal places), or -1 if not set.
     */
    public int getLocationCoordinatesPrecision() {
        return getInt(KEY_LOCATION_COORDINATES_PRECISION);
    }

    public Long locationMaxWaitTime() {
        // The long default is boxed, so this returns 0 rather than null for a missing or
        // unparsable value.
        return getLong(KEY_LOCATION_MAX_WAIT_TIME, 0);
    }

    public Long locationMinAccuracy() {
        return getLong(KEY_LOCATION_MIN_ACCURACY, 0);
    }

    public Set<String> getSupportEmailAddresses() {
        String value = mSystemSettings.get(KEY_SUPPORT_EMAIL_ADDRESSES);
        if (value == null) {
            // A missing key yields a fixed, immutable one-element set.
            return Collections.singleton("info@support.example");
        }
        // Splitting into a TreeSet sorts the entries and removes duplicates: 'b,a,a' becomes [a,
        // b]; an empty string yields a set holding one empty string.
        return new TreeSet<>(Arrays.asList(value.split(",")));
    }

    public Map<String, String> getAll() {
        // Returns the read-only view, so mutating calls on it throw UnsupportedOperationException.
        return mSystemSettings;
    }

    /**
     * Whether session context values should be presented or not after authentication. (default=true)
     */
    public boolean isDisplaySessionContextMap() {
        return getBoolean(KEY_DISPLAY_SESSION_CONTEXT_MAP, true);
    }

    /**
     * Indicates the level of hardware support required of native cryptographic storage. (default=true)
     */
    public boolean isHardwareEncryptionRequired() {
        // An absent key gives true, but a present value other than true, such as false or 1, gives
        // false.
        return getBoolean(KEY_IS_HARDWARE_ENCRYPTION_REQUIRED, true);
    }

    /**
     * Allow user to trigger pin resets from login screen
     */
    public boolean isShowResetPinOption() {
        return getBoolean(KEY_SHOW_RESET_PIN_OPTION, true);
    }

    /**
     * Indicates whether cryptographic keys in the device should be biometric protected. (default=true)
     */
    public boolean isKeyBiometricProtectionEnabled() {
        return getBoolean(KEY_IS_KEY_BIOMETRIC_PROTECTION_ENABLED, true);
    }

    public boolean isLocationServicesRequired() {
        // This flag and the ones below default to false when the key is absent, so only an
        // explicit true enables them.
        return getBoolean(KEY_LOCATION_SERVICES_REQUIRED, false);
    }

    public boolean isPlayIntegrityEnabled() {
        return getBoolean(KEY_PLAY_INTEGRITY_VALIDATION_ENABlED, false);
    }

    public boolean isPreciseLocationRequired() {
        return getBoolean(KEY_PRECISE_LOCATION_FLAG, false);
    }

    /**
     * Returns list of keyboard packages (apps) that are allowed for usage.
     */
    public List<String> getPermittedKeyboards() {
        return getStringList(KEY_PERMITTED_KEYBOARDS_LIST);
    }

    /**
     * Whether 'suspicious access' notice should be shown to user.
     */
    public boolean isUbaResultSuppressed() {
        return getBoolean(KEY_IS_UBA_RESULT_SUPPRESSED, false);
    }

    /**
     * Returns whether the UBA service is enabled. (default=false)
     */
    public boolean isUbaEnabled() {
        return getBoolean(KEY_IS_UBA_ENABLED, false);
    }

    /**
     * Model used for specifying a minimum device OS acceptable by service provider for enrollment or login.
     */
    public static class DeviceCompliancePolicy {

        /**
         * Versions are kept as raw strings; nothing here parses or compares them.
         */
        private final String minimumOsVersion;
        private final String minimumSecurityPatchVersion;
        private final String minimumAppVersion;

        public DeviceCompliancePolicy(String minOs, String minOsSecurityPatch, String minAppVersion) {
            minimumOsVersion = minOs;
            minimumSecurityPatchVersion = minOsSecurityPatch;
            minimumAppVersion = minAppVersion;
        }

        public DeviceCompliancePolicy(Map<String, String> rawPolicy) {
            // Missing keys leave the matching field null; a null map throws NullPointerException.
            this.minimumOsVersion = rawPolicy.get("minOs");
            this.minimumSecurityPatchVersion = rawPolicy.get("minOsPatch");
            this.minimumAppVersion = rawPolicy.get("minAppVersion");
        }

        public String getMinimumAppVersion() {
            return minimumAppVersion;
        }

        public String getMinimumOsVersion() {
            return minimumOsVersion;
        }

        public String getMinimumSecurityPatchVersion() {
            return minimumSecurityPatchVersion;
        }

        @Override
        public boolean equals(Object o) {
            if (this == o) return true;
            if (o == null || getClass() != o.getClass()) return false;
            DeviceCompliancePolicy that = (DeviceCompliancePolicy) o;
            // Equality and the hashCode below use the same three fields, so equal policies hash
            // alike.
            return Objects.equals(minimumOsVersion, that.minimumOsVersion) &&
                    Objects.equals(minimumSecurityPatchVersion, that.minimumSecurityPatchVersion) &&
                    Objects.equals(minimumAppVersion, that.minimumAppVersion);
        }

        @Override
        public int hashCode() {
            return Objects.hash(minimumOsVersion, minimumSecurityPatchVersion, minimumAppVersion);
        }
    }
}
