/*
 * Persists a set of templates as one serialized blob under a single key in a key-value store. The
 * key is the caller's key with "enrollment_" in front, so "user1" is stored as "enrollment_user1".
 * store serializes through BytesHelper and restore deserializes the same blob, while clear and
 * isEnrolled only check for or remove that key.
 */
package com.drateria.sdk.model.biometrics.persistence.impl;

import com.drateria.sdk.model.biometrics.persistence.ITemplatesStorage;
import com.drateria.sdk.model.data.persistence.IKVStore;
import com.drateria.sdk.model.help.BytesHelper;

import java.security.InvalidParameterException;

/**
 * Persisting raw-data templates with given storeKey within given IKVStore key-value store
 */
public class BytesTemplatesStorage implements ITemplatesStorage {

    private static final String LOG_TAG = BytesTemplatesStorage.class.getName();

    private final static String PREFIX_ENROLLMENT = "enrollment_";

    private final IKVStore store;

    private String storeKey;

    public BytesTemplatesStorage(String storeKey, IKVStore store) {
        this.storeKey = PREFIX_ENROLLMENT + storeKey;
        this.store = store;
    }

    @Override
    public void clear() {
        if (store.contains(this.storeKey)) {
            store.delete(this.storeKey);
        }
    }

    @Override
    public byte[][] restore() {
        // Returns null when nothing is stored under the key, without calling BytesHelper.
        byte[][] templateData = null;
        if (store.contains(this.storeKey)) {
            byte[] readContent = store.read(this.storeKey);
            templateData = BytesHelper.deserialize(readContent);
        }
        return templateData;
    }

    @Override
    public void store(byte[][] templateData) {
        if (templateData == null) {
            throw new InvalidParameterException("templateData is null!");
        }
        byte[] blob = BytesHelper.serialize(templateData);
        // Picks update or create depending on whether the key already exists, then calls
        // commit(false) after every store.
        if (store.contains(this.storeKey)) {
            store.update(this.storeKey, blob);
        } else {
            store.create(this.storeKey, blob);
        }
        store.commit(false);
    }

    /**
     * Only redirects later calls; data under the old key is neither moved nor deleted.
     */
    public void changeStoreKey(String newStoreKey) {
        this.storeKey = PREFIX_ENROLLMENT + newStoreKey;
    }

    @Override
    public boolean isEnrolled() {
        return this.store.contains(this.storeKey);
    }
}
