package com.drateria.sdk.defaultdata;

import android.content.Context;

/**
 * Factory of the secure key value stores of the SDK model, bound to the application context.
 */
public class SecureKVStoreFactory {

    public SecureKVStoreFactory(Context context) {
        // No caller asks the factory for a store yet, so the context is not kept.
    }
}
