package com.drateria.mobilesdk.model.data.persistence;

import android.content.Context;
import android.content.SharedPreferences;

import com.drateria.sdk.defaultdata.securepreferences.SecurePreferences;
import com.drateria.sdk.security.SimpleAndroidKeyStore;

import javax.crypto.SecretKey;

/**
 * App SharedPreferences for both int/boolean/String/long/float data types
 */

@SuppressWarnings({"WeakerAccess", "TryWithIdenticalCatches"})
public class AppPreferences {

    public static final int VERSION = 2;
    private static final String SHARED_PREFS_FILE_NAME = "app-preferences";
    private static final String KEY_ALIAS = "secure-prefs-app-preferences";
    private static final String KEY_VERSION = "com.drateria.mobilesdk.version";
    private static AppPreferences sInstance;

    // Every read and write in this class goes through this wrapper, which holds the key resolved
    // in the constructor; the underlying file is never touched directly here.
    private final SharedPreferences mSecurePreferences;
    private final boolean mIsUsingHardwareEncryption;

    private AppPreferences(Context context) {
        SharedPreferences secureSharedPref;
        SecretKey key;
        SimpleAndroidKeyStore keystore;
        try {
            // Reusing the alias keeps values written in earlier runs readable, because a freshly
            // created key could not decrypt them. Any failure while loading or creating the key is
            // rethrown as UnsupportedOperationException, so getInstance throws rather than return
            // an instance without encryption.
            keystore = SimpleAndroidKeyStore.Impl.newInstance();
            if (keystore.containsAlias(KEY_ALIAS)) {
                key = (SecretKey) keystore.getKey(KEY_ALIAS);
            } else {
                key = keystore.createSecretKey(KEY_ALIAS);
            }
        } catch (Exception e) {
            throw new UnsupportedOperationException("Could not create secret key", e);
        }

        SharedPreferences internalPreferences = context.getSharedPreferences(SHARED_PREFS_FILE_NAME, Context.MODE_PRIVATE);
        secureSharedPref = new SecurePreferences(internalPreferences, key);
        mSecurePreferences = secureSharedPref;
        // Computed once per process from the resolved key; isUsingHardwareEncryption returns this
        // cached value.
        mIsUsingHardwareEncryption = keystore.isKeyInsideHardware(key);
    }

    // Double-checked lazy singleton: only the first caller's context builds the instance, and
    // later callers' contexts are ignored.
    public static AppPreferences getInstance(Context context) {
        if (sInstance == null) {
            synchronized (AppPreferences.class) {
                if (sInstance == null) {
                    sInstance = new AppPreferences(context);
                }
            }
        }
        return sInstance;
    }


    /**
     * set string data type in preference
     *
     * @param key   key
     * @param value value
     */
    public void setPreferences(String key, String value) {
        // apply() commits the change in memory at once and writes it to disk asynchronously, so
        // the new value is readable right away but may be lost if the process dies first. The same
        // applies to every setter and remove in this class.
        mSecurePreferences.edit().putString(key, value).apply();
    }


    /**
     * Getter method use to get int type data
     *
     * @param key key
     * @return int return
     */
    public int getIntPreferences(String key) {
        // A missing key and a stored 0 both return 0 here; use contains, or the overload with a
        // default, to tell them apart.
        return mSecurePreferences.getInt(key, 0);
    }

    /**
     * Method use to save int value in preference
     *
     * @param key   Name
     * @param value value
     */
    public void setPreferences(String key, int value) {
        mSecurePreferences.edit().putInt(key, value).apply();
    }

    /**
     * Method use to getString data on preference base on key
     *
     * @param key key
     * @return string return
     */
    public String getStringPreferences(String key) {
        // A missing key returns "" rather than null.
        return mSecurePreferences.getString(key, "");
    }

    /**
     * Method use to getString data on preference base on key and default value
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return return
     */
    public String getStringPreferences(String key, String defaultValue) {
        return mSecurePreferences.getString(key, defaultValue);
    }

    /**
     * Method use to save float value in preference
     *
     * @param key   key
     * @param value value
     */
    public void setPreferences(String key, float value) {
        mSecurePreferences.edit().putFloat(key, value).apply();
    }

    /**
     * Method use to save long value in preference
     *
     * @param key   key
     * @param value value
     */
    public void setPreferences(String key, long value) {
        mSecurePreferences.edit().putLong(key, value).apply();
    }

    /**
     * Method use to save boolean value in preference
     *
     * @param key   key
     * @param value value
     */
    public void setPreferences(String key, boolean value) {
        mSecurePreferences.edit().putBoolean(key, value).apply();
    }

    /**
     * Method use to get value from preference based on key and pass some default value if key not available
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return value return
     */
    public int getIntPreferences(String key, int defaultValue) {
        return mSecurePreferences.getInt(key, defaultValue);
    }

    /**
     * Method use to get value from preference based on key
     *
     * @param key key
     * @return boolean value return
     */
    public boolean getBoolPreferences(String key) {
        // A missing key reads as false.
        return mSecurePreferences.getBoolean(key, false);
    }

    /**
     * Method use to get value from preference based on key and pass default value
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return return
     */
    public boolean getBoolPreferences(String key, boolean defaultValue) {
        return mSecurePreferences.getBoolean(key, defaultValue);
    }

    /**
     * Method use to get value from preference based on key
     *
     * @param key key
     * @return long return
     */
    public long getLongPreferences(String key) {
        // A missing key reads as 0L.
        return mSecurePreferences.getLong(key, 0L);
    }

    /**
     * Method use to get value from preference based on key
     *
     * @param key key
     * @return float return
     */
    public float getFloatPreferences(String key) {
        // A missing key reads as 0f.
        return mSecurePreferences.getFloat(key, 0f);
    }

    /**
     * Method use to get value from preference based on key and pass some default value if key not available
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return return
     */
    public long getLongPreferences(String key, long defaultValue) {
        return mSecurePreferences.getLong(key, defaultValue);
    }

    /**
     * Method use to get value from preference based on key and pass some default value if key not available
     *
     * @param key          key
     * @param defaultValue defaultValue
     * @return return
     */
    public float getFloatPreferences(String key, float defaultValue) {
        return mSecurePreferences.getFloat(key, defaultValue);
    }

    /**
     * Method use to remove shared preferences
     */

    public void removePreferences(String pref) {
        mSecurePreferences.edit().remove(pref).apply();
    }

    /**
     * to check if exist in pref
     *
     * @param key key
     * @return return
     */
    public boolean contains(String key) {
        return mSecurePreferences.contains(key);
    }

    public void removeAll() {
        // clear() and putInt sit in one editor, so KEY_VERSION is written back in the same commit
        // that wipes everything else. After removeAll, getVersion returns VERSION, for example 2,
        // rather than 0.
        mSecurePreferences.edit().clear().putInt(KEY_VERSION, VERSION).apply();
    }

    @SuppressWarnings("SameParameterValue")
    public SharedPreferences getSharedPreferences() {
        // This exposes the wrapping preferences, so callers who read or write through it still go
        // through the same key.
        return mSecurePreferences;
    }

    @SuppressWarnings("WeakerAccess")
    public int getVersion() {
        // Returns 0 when no version has ever been stored, so 0 marks data that predates version
        // tracking or was written before the first setVersion.
        return getIntPreferences(KEY_VERSION, 0);
    }

    public void setVersion(int version) {
        setPreferences(KEY_VERSION, version);
    }

    public boolean isUsingHardwareEncryption() {
        return mIsUsingHardwareEncryption;
    }
}
