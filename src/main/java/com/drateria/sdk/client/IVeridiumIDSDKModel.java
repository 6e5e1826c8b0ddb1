package com.drateria.sdk.client;

/**
 * What the client keeps on the device: its endpoint, its transports, the device certificate and
 * the two offsets that sign its requests.
 */
public interface IVeridiumIDSDKModel {

    /**
     * A new transport on every call.
     */
    IDrateRiaTransport createTransport();

    IDrateRiaEndpointConfiguration getConfig();

    /**
     * Forgets the device certificate and the offsets.
     */
    void hardReset();

    /**
     * @return the device certificate as a Base64 PKCS#12, or null before registration
     */
    String restoreCertificate();

    /**
     * Stored together with the certificate, so it is null exactly when restoreCertificate is.
     */
    String restoreCertificatePassword();

    void storeCertificate(String certificate, String certificatePassword);

    /**
     * @return the first offset in minutes, or -1 before the first request was signed
     */
    long getVal1();

    /**
     * The second offset; like the first, -1 until setVal12 has run.
     */
    long getVal2();

    /**
     * The two offsets are set together, never one alone.
     */
    void setVal12(long val1, long val2);

    String getAndroidUID();
}
