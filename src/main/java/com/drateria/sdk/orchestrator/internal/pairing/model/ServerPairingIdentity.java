package com.drateria.sdk.orchestrator.internal.pairing.model;

import java.util.Arrays;

/**
 * Basic data structure encapsulating server identity info.
 * 
 * This contains hashed strings of the server certificates (to be used for pinning)
 * and the company name.
 */
public class ServerPairingIdentity {

    /**
     * The array is stored and returned without copying, so its elements can be changed through
     * either the constructor argument or the getter.
     */
    private final String[] serverCertHashes;
    private final String companyName;

    public ServerPairingIdentity(String[] certHashes, String companyName) {
        this.serverCertHashes = certHashes;
        this.companyName = companyName;
    }

    @Override
    public String toString() {
        return "ServerPairingIdentity{" +
                "serverCertHashes=" + Arrays.toString(serverCertHashes) +
                ", companyName='" + companyName + '\'' +
                '}';
    }

    public String getCompanyName() { return companyName; }

    public String[] getServerCertHashes() {
        return serverCertHashes;
    }
}
