package com.drateria.sdk.client;

import com.drateria.mobilesdk.model.business.server.DrateRiaServerConfiguration;

/**
 * The server endpoint the client talks to: its URL, the default client certificate (Base64
 * PKCS#12 and password) and the server key pins. The same data as the SDK's server
 * configuration, under the names the client reads.
 */
public class IDrateRiaEndpointConfiguration extends DrateRiaServerConfiguration {

    public IDrateRiaEndpointConfiguration(String url, String defaultCertificate,
                                          String defaultCertificatePass, String... serverCertHashes) {
        // The configuration's second value is always null here. The other four are passed through
        // unchanged.
        super(url, null, defaultCertificate, defaultCertificatePass, serverCertHashes);
    }

    public String getURL() {
        return getServerAddress();
    }

    public String getDefaultCertificatePass() {
        return getDefaultCertificatePassword();
    }

    /**
     * The same hashes as getServerCertificateHashes, each a Base64 SHA-1 of a server public key.
     */
    public String[] getServerPublicKeySHA1() {
        return getServerCertificateHashes();
    }
}
