package storage;

import android.content.SharedPreferences;

/**
 * The app's own settings: push token, secure-screen flag, minimum version and the default profile.
 */
public class SessionStore {
    private static final String KEY_PUSH_TOKEN = "pushToken";
    private static final String KEY_SECURE_ENABLED = "secureEnabled";
    private static final String KEY_MIN_VERSION = "minVersion";
    private static final String KEY_DEFAULT_PROFILE_ID = "defaultProfileId";

    private final SharedPreferences preferences;

    public SessionStore(SharedPreferences preferences) {
        this.preferences = preferences;
    }

    public String getPushToken() {
        // Null when no token was ever stored.
        return preferences.getString(KEY_PUSH_TOKEN, null);
    }

    public void setPushToken(String token) {
        // apply writes in the background. A read right after it still sees the new token in
        // memory.
        preferences.edit().putString(KEY_PUSH_TOKEN, token).apply();
    }

    public boolean isSecureEnabled() {
        // False when never set.
        return preferences.getBoolean(KEY_SECURE_ENABLED, false);
    }

    /**
     * Written synchronously: the app restarts right after the flag changes.
     */
    public void setSecureEnabled(boolean enabled) {
        // commit blocks until the write is on disk, unlike apply.
        preferences.edit().putBoolean(KEY_SECURE_ENABLED, enabled).commit();
    }

    public void setMinVersion(int version) {
        preferences.edit().putInt(KEY_MIN_VERSION, version).apply();
    }

    /**
     * The id of the profile to authenticate with at start-up, or null when none is set.
     */
    public String getDefaultProfileId() {
        return preferences.getString(KEY_DEFAULT_PROFILE_ID, null);
    }
}
