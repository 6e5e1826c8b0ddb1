/*
 * Immutable holder for the salt, machine id and profile external id of an offline session, each
 * readable through its own getter.
 */
package com.drateria.sdk.orchestrator.internal.authentication.model;

public class OfflineSessionAttributes {

    private final String mSalt;
    private final String mMachineId;
    private final String mProfileExternalId;

    /**
     * Takes the profile external id first, then salt, then machine id.
     */
    public OfflineSessionAttributes(String profileExternalId, String salt, String machineId) {
        mProfileExternalId = profileExternalId;
        mSalt = salt;
        mMachineId = machineId;
    }

    public String getMachineId() {
        return mMachineId;
    }

    public String getProfileExternalId() {
        return mProfileExternalId;
    }

    public String getSalt() {
        return mSalt;
    }
}
