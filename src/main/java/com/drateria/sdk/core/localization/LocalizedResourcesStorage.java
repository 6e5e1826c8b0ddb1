package com.drateria.sdk.core.localization;

import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Map;

/**
 * Keeps the translations one environment's server hands out, as a map from string resource name
 * to text, stored as JSON in the environment's preferences.
 */
public class LocalizedResourcesStorage {

    private static final String KEY_TRANSLATIONS = "localized_resources_translations";
    private static final Type TRANSLATIONS_TYPE = new TypeToken<Map<String, String>>() {
    }.getType();

    private final SharedPreferences mSharedPreferences;
    private final Gson mGson;

    public LocalizedResourcesStorage(SharedPreferences sharedPreferences, Gson gson) {
        mSharedPreferences = sharedPreferences;
        mGson = gson;
    }

    /**
     * Replaces the stored translations with the given ones.
     */
    public void setTranslations(Map<String, String> translations) {
        mSharedPreferences.edit()
                .putString(KEY_TRANSLATIONS, mGson.toJson(translations, TRANSLATIONS_TYPE))
                .apply();
    }

    /**
     * The stored text for the string resource named {@code name}, or null when there is none.
     */
    public String getTranslation(String name) {
        String json = mSharedPreferences.getString(KEY_TRANSLATIONS, null);
        if (json == null) {
            return null;
        }
        Map<String, String> translations = mGson.fromJson(json, TRANSLATIONS_TYPE);
        return translations == null ? null : translations.get(name);
    }
}
