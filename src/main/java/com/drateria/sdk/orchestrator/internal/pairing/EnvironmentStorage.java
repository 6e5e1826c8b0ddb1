package com.drateria.sdk.orchestrator.internal.pairing;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.drateria.sdk.orchestrator.internal.authentication.method.AuthenticationMethodFactory;
import com.drateria.sdk.orchestrator.internal.authentication.method.TotpAuthenticatorConfig;
import com.drateria.sdk.orchestrator.internal.pairing.model.Environment;
import com.drateria.sdk.orchestrator.internal.pairing.model.PairingToken;
import com.drateria.sdk.orchestrator.internal.pairing.model.SystemSettings;

import org.json.JSONException;
import org.json.JSONObject;

import java.lang.reflect.Type;
import java.security.NoSuchAlgorithmException;
import java.util.Map;

/**
 * What one paired environment keeps in its own preferences: the environment and the pairing token
 * it was paired with, and what the server last told about it (system settings, authentication
 * methods, clock, product version, device id, licences). Values are stored as JSON.
 */
public class EnvironmentStorage {

    /**
     * All keys share one prefix inside a file kept per environment. Renaming a key leaves values
     * already stored under the old name unread.
     */
    private static final String KEY_PREFIX = "com.drateria.sdk.orchestrator.environment.";
    private static final String KEY_ENVIRONMENT = KEY_PREFIX + "environment";
    private static final String KEY_PAIRING_TOKEN = KEY_PREFIX + "pairingToken";
    private static final String KEY_SYSTEM_SETTINGS = KEY_PREFIX + "systemSettings";
    private static final String KEY_AUTHENTICATION_METHODS = KEY_PREFIX + "authenticationMethods";
    private static final String KEY_SERVER_TIME_OFFSET = KEY_PREFIX + "serverTimeOffset";
    private static final String KEY_PRODUCT_VERSION = KEY_PREFIX + "productVersion";
    private static final String KEY_DEVICE_ID = KEY_PREFIX + "deviceId";
    private static final String KEY_LICENSES = KEY_PREFIX + "licenses";
    private static final String KEY_LAST_UPDATE_LICENSES = KEY_PREFIX + "lastUpdateLicenses";

    /**
     * The name of the server-issued TOTP method in the authentication methods.
     */
    private static final String TOTP_METHOD = "TOTP";

    /**
     * The TypeToken keeps the generic parameters that Gson needs. Values are read and written only
     * as strings.
     */
    private static final Type STRING_MAP_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();
    /**
     * Read through this type, Gson turns nested JSON objects into maps and every number into a
     * Double. For example, 30 comes back as 30.0.
     */
    private static final Type OBJECT_MAP_TYPE = new TypeToken<Map<String, Object>>() {
    }.getType();

    private final SharedPreferences mSharedPreferences;
    private final Gson mGson;

    public EnvironmentStorage(SharedPreferences sharedPreferences, Gson gson) {
        mSharedPreferences = sharedPreferences;
        mGson = gson;
    }

    public Environment getEnvironment() {
        // A missing key gives a null string, and Gson answers null for it. So this is null until
        // an environment is stored.
        return mGson.fromJson(mSharedPreferences.getString(KEY_ENVIRONMENT, null), Environment.class);
    }

    public void setEnvironment(Environment environment) {
        // apply() changes the in-memory preferences at once and writes to disk later. A read
        // straight after a set sees the new value. Storing null writes "null", which reads back as
        // null.
        mSharedPreferences.edit().putString(KEY_ENVIRONMENT, mGson.toJson(environment)).apply();
    }

    /**
     * The token the environment was paired with: its enrollment token, login data and member
     * definition, for the registration that follows the pairing. Null when none is kept.
     */
    public PairingToken getPairingToken() {
        return mGson.fromJson(mSharedPreferences.getString(KEY_PAIRING_TOKEN, null), PairingToken.class);
    }

    public void setPairingToken(PairingToken pairingToken) {
        mSharedPreferences.edit().putString(KEY_PAIRING_TOKEN, mGson.toJson(pairingToken)).apply();
    }

    /**
     * Null until the server's settings have been stored.
     */
    public SystemSettings getSystemSettings() {
        Map<String, String> settings = mGson.fromJson(mSharedPreferences.getString(KEY_SYSTEM_SETTINGS, null), STRING_MAP_TYPE);
        // The raw map is wrapped only when something is stored, so callers must handle null.
        return settings == null ? null : new SystemSettings(mGson, settings);
    }

    public void setSystemSettings(Map<String, String> systemSettings) {
        mSharedPreferences.edit().putString(KEY_SYSTEM_SETTINGS, mGson.toJson(systemSettings, STRING_MAP_TYPE)).apply();
    }

    /**
     * The authentication methods the server offers, by method name, each with its configuration.
     * Null until stored.
     */
    public Map<String, Object> getAuthenticationMethods() {
        return mGson.fromJson(mSharedPreferences.getString(KEY_AUTHENTICATION_METHODS, null), OBJECT_MAP_TYPE);
    }

    public void setAuthenticationMethods(Map<String, Object> authenticationMethods) {
        mSharedPreferences.edit().putString(KEY_AUTHENTICATION_METHODS, mGson.toJson(authenticationMethods, OBJECT_MAP_TYPE)).apply();
    }

    /**
     * The configuration of the server-issued TOTP method, or null when the environment offers
     * none. A configuration that does not parse throws.
     */
    public TotpAuthenticatorConfig getTotpAuthenticatorConfig() throws JSONException, NoSuchAlgorithmException {
        Map<String, Object> methods = getAuthenticationMethods();
        // A TOTP entry present with a JSON null value counts as absent.
        if (methods == null || methods.get(TOTP_METHOD) == null) {
            return null;
        }
        // The stored value is turned back into JSON text for the parser. Because of the map type,
        // its numbers arrive as doubles, for example "period": 30.0.
        return AuthenticationMethodFactory.parseTotpAuthenticatorConfig(new JSONObject(mGson.toJson(methods.get(TOTP_METHOD))));
    }

    /**
     * Server time minus device time, in milliseconds; 0 until stored.
     */
    public long getServerTimeOffset() {
        // Negative when the device clock is ahead. For example, server 1,000,000 and device
        // 1,000,500 give -500.
        return mSharedPreferences.getLong(KEY_SERVER_TIME_OFFSET, 0L);
    }

    public void setServerTimeOffset(long serverTimeOffset) {
        mSharedPreferences.edit().putLong(KEY_SERVER_TIME_OFFSET, serverTimeOffset).apply();
    }

    /**
     * The server's product version, or null while the server has not reported it.
     */
    public String getEnvironmentProductVersion() {
        return mSharedPreferences.getString(KEY_PRODUCT_VERSION, null);
    }

    public void setEnvironmentProductVersion(String productVersion) {
        mSharedPreferences.edit().putString(KEY_PRODUCT_VERSION, productVersion).apply();
    }

    /**
     * The id the server gave this device when it registered; null before the registration.
     */
    public String getDeviceId() {
        return mSharedPreferences.getString(KEY_DEVICE_ID, null);
    }

    public void setDeviceId(String deviceId) {
        mSharedPreferences.edit().putString(KEY_DEVICE_ID, deviceId).apply();
    }

    /**
     * The licences the server handed out, content by licence name, as they came: each is checked
     * where it is used. Null until stored.
     */
    public Map<String, String> getLicenses() {
        return mGson.fromJson(mSharedPreferences.getString(KEY_LICENSES, null), STRING_MAP_TYPE);
    }

    public void setLicenses(Map<String, String> licenses) {
        mSharedPreferences.edit().putString(KEY_LICENSES, mGson.toJson(licenses, STRING_MAP_TYPE)).apply();
    }

    /**
     * The newest modification time of the stored licences; 0 when none is stored.
     */
    public long getLastUpdateLicenses() {
        return mSharedPreferences.getLong(KEY_LAST_UPDATE_LICENSES, 0L);
    }

    public void setLastUpdateLicenses(long lastUpdateLicenses) {
        mSharedPreferences.edit().putLong(KEY_LAST_UPDATE_LICENSES, lastUpdateLicenses).apply();
    }

    /**
     * Empties the environment's preferences file, the account data kept beside this storage
     * included; done when the environment is removed.
     */
    public void clear() {
        // Removes every key in the file, not only those with this class's prefix.
        mSharedPreferences.edit().clear().apply();
    }
}
