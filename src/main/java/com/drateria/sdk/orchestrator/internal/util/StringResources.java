package com.drateria.sdk.orchestrator.internal.util;

import android.content.Context;

/**
 * Looks up the app's string resources by name.
 */
public class StringResources {

    private final Context mContext;

    public StringResources(Context context) {
        mContext = context;
    }

    /**
     * Returns the string named {@code name}, or null when the app has no such string.
     */
    public String getString(String name) {
        // getIdentifier answers 0 when the package has no string of that name, and 0 is never a
        // valid resource id.
        int id = mContext.getResources().getIdentifier(name, "string", mContext.getPackageName());
        return id == 0 ? null : mContext.getString(id);
    }
}
