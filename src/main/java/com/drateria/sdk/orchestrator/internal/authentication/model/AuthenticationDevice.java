/*
 * Holds a device's id and external id, both stored as given; toString labels its output
 * AuthenticatingDevice.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

public class AuthenticationDevice {

    private final String mId;
    private final String mExternalId;

    public AuthenticationDevice(String id, String externalId) {
        this.mId = id;
        this.mExternalId = externalId;
    }

    public String getExternalId() {
        return mExternalId;
    }

    public String getId() {
        return mId;
    }

    @Override
    public String toString() {
        return "AuthenticatingDevice{" +
                "mId='" + mId + '\'' +
                ", mExternalId='" + mExternalId + '\'' +
                '}';
    }
}
