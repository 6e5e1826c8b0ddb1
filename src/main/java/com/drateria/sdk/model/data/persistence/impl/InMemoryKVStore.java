package com.drateria.sdk.model.data.persistence.impl;

import com.drateria.sdk.model.data.persistence.IKVStore;

import java.util.AbstractMap;
import java.util.Iterator;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simple passive key value storage that uses internal string hashmap for storage, provided to use components
 * in self-managed purpose
 */
public class InMemoryKVStore implements IKVStore {

    /**
     * Values are stored by reference; the byte arrays are not copied on write or read.
     */
    private ConcurrentHashMap<String, byte[]> mCache;

    /**
     * Ctor for <code>InMemoryKVStore</code>
     */
    public InMemoryKVStore() {
        mCache = new ConcurrentHashMap<String, byte[]>();
    }

    /**
     * Writes land in the map immediately, so there is nothing to commit.
     */
    @Override
    public void commit(boolean force) {
        // immediately committed
    }

    @Override
    public boolean contains(String id) {
        return mCache.containsKey(id);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void create(String id, byte[] rawdata) {
        mCache.put(id, rawdata);
    }

    @Override
    public void delete(String... id) {
        // A null varargs array is ignored, and null keys are skipped because ConcurrentHashMap
        // rejects them.
        if (id == null) {
            return;
        }
        for (String key : id) {
            if (key != null && mCache.containsKey(key)) {
                mCache.remove(key);
            }
        }
    }

    @Override
    public byte[] read(String id) {
        if (mCache.containsKey(id)) {
            return mCache.get(id);
        }
        return null;
    }

    @Override
    public void update(String id, byte[] rawdata) {
        // Update is delete then create, so it also works for ids that do not exist yet.
        delete(id);
        create(id, rawdata);
    }

    @Override
    public void purge() {
        mCache.clear();
    }

    @Override
    public Iterator<String> allIds() {
        // called through AbstractMap so the plain Set-returning keySet() is linked
        return ((AbstractMap<String, byte[]>) mCache).keySet().iterator();
    }

}
