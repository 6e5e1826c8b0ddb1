package com.drateria.mobilesdk.model.data.domain.datamodel;

/**
 * Both constructor and setters keep the array reference as passed, and the getter returns that
 * same array, so edits by a caller show up here.
 */
public class ServerPairingIdentity {

    private String companyName;
    private String[] serverCertHashes;

    public ServerPairingIdentity(String[] serverCertHashes, String companyName) {
        this.serverCertHashes = serverCertHashes;
        this.companyName = companyName;
    }

    /**
     * Get the 'Company Name' for the server.
     *
     * @return the 'Company Name'
     */
    public String getCompanyName() {
        return companyName;
    }

    /**
     * Get the list of server certificate hashes.
     *
     * @return list of server certificate hashes
     */
    public String[] getServerCertHashes() {
        return serverCertHashes;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public void setServerCertHashes(String[] serverCertHashes) {
        this.serverCertHashes = serverCertHashes;
    }
}
