package com.drateria.sdk.model.data.persistence;

import java.util.Iterator;

/**
 * Key value storage of raw byte data, addressed by string ids.
 */
public interface IKVStore {

    /**
     * Persists pending writes; stores that write through at once may do nothing here.
     */
    void commit(boolean force);

    boolean contains(String id);

    void create(String id, byte[] rawdata);

    /**
     * Takes varargs and deletes every id given.
     */
    void delete(String... id);

    /**
     * @return the data stored under the id, or null when there is none
     */
    byte[] read(String id);

    void update(String id, byte[] rawdata);

    /**
     * Removes every entry.
     */
    void purge();

    /**
     * Lists ids only; read each one to get its data.
     */
    Iterator<String> allIds();
}
