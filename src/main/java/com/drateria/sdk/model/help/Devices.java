package com.drateria.sdk.model.help;

import android.os.Build;

public class Devices {

    /**
     * Maker and model, e.g. "samsung SM-G991B"; the model alone when it already starts with the
     * maker's name.
     */
    public static String getDeviceName() {
        // The match is case-sensitive: "samsung" does not match a model starting "Samsung".
        if (Build.MODEL.startsWith(Build.MANUFACTURER)) {
            return Build.MODEL;
        }
        return Build.MANUFACTURER + " " + Build.MODEL;
    }
}
