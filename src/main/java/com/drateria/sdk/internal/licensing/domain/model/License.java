package com.drateria.sdk.internal.licensing.domain.model;

/**
 * The features of a licence, read from its JSON: its type ("SDK" or "BIOLIBS"), its name (the
 * module id for a module licence) and its validity in epoch milliseconds.
 */
public class License {

    /**
     * These fields stay at their Java defaults (null, 0) until the JSON read sets them.
     */
    public String type;

    public String name;

    public long startDate;

    public long expirationDate;
}
