package com.drateria.sdk.core.localization;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;

/**
 * A context whose resources are the given LocalizedResources, so getString and getText on it
 * return the server's translations where there are any.
 */
public class LocalizedContextWrapper extends ContextWrapper {

    private final LocalizedResources mLocalizedResources;

    public LocalizedContextWrapper(Context base, LocalizedResources localizedResources) {
        super(base);
        mLocalizedResources = localizedResources;
    }

    @Override
    public Resources getResources() {
        return mLocalizedResources;
    }
}
