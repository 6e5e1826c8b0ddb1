package com.drateria.sdk.model.data;

import java.util.HashMap;

/**
 * Process-wide holder of the latest biometric outputs, one entry per biometric UID.
 */
public class DataHolder {

    private static final DataHolder sInstance = new DataHolder();

    private final HashMap<String, byte[][]> mData = new HashMap<>();

    private DataHolder() {
    }

    public static DataHolder getInstance() {
        return sInstance;
    }

    /**
     * Replaces the outputs kept for the given UID.
     */
    public synchronized void setDataForBiometricUID(String uid, byte[][] data) {
        // A null uid or null data is kept as given, since HashMap allows both.
        mData.put(uid, data);
    }

    /**
     * Returns a copy, so later writes do not change a list already handed out.
     */
    public synchronized HashMap<String, byte[][]> getDataList() {
        // The copy is shallow: the byte[][] arrays are shared, so changing their contents shows in
        // every copy.
        return new HashMap<>(mData);
    }
}
