package com.drateria.sdk.core.localization;

import android.content.res.Resources;

/**
 * The app's resources, with every string that the environment's server has translated replaced
 * by that translation. Strings are matched by resource name.
 */
public class LocalizedResources extends Resources {

    private final LocalizedResourcesStorage mStorage;

    public LocalizedResources(Resources resources, LocalizedResourcesStorage storage) {
        super(resources.getAssets(), resources.getDisplayMetrics(), resources.getConfiguration());
        mStorage = storage;
    }

    /**
     * getString and its formatting overload read their text through here.
     */
    @Override
    public CharSequence getText(int id) throws NotFoundException {
        String translation = mStorage.getTranslation(getResourceEntryName(id));
        return translation != null ? translation : super.getText(id);
    }
}
