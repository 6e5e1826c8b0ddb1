/*
 * Builds one Gson with default settings when the class initialises, and getGson returns that same
 * instance on every call.
 */
package com.drateria.sdk.internal.licensing;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

public class LicensingGsonFactory {

    private static Gson sGson = buildGson();

    private static Gson buildGson() {
        return new GsonBuilder()
                .create();
    }

    public static Gson getGson() {
        return sGson;
    }

}
