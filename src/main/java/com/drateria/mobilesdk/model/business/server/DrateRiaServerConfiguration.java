/*
 * Holds the server address, push registration id, default certificate with its password and the
 * expected server certificate hashes. The type can be read and written by Gson, and @Keep stops
 * shrinking tools from removing or renaming it.
 */
package com.drateria.mobilesdk.model.business.server;

import androidx.annotation.Keep;

import com.google.gson.annotations.SerializedName;

@Keep
public class DrateRiaServerConfiguration {

    /**
     * Gson writes the long name, and when reading it accepts either the long name or the
     * one-letter alternate. A payload such as {"a": ...} fills serverAddress.
     */
    @SerializedName(value = "serverAddress",alternate = "a")
    private String serverAddress;
    @SerializedName(value = "pushRegId",alternate = "b")
    private String pushRegId;
    @SerializedName(value = "defaultCertificate",alternate = "c")
    private String defaultCertificate;
    @SerializedName(value = "defaultCertificatePassword",alternate = "d")
    private String defaultCertificatePassword;
    @SerializedName(value = "serverCertificateHashes",alternate = "e")
    private String[] serverCertificateHashes;

    /**
     * The hashes are varargs, so calling with none stores an empty array. An explicit null stores
     * null.
     */
    public DrateRiaServerConfiguration(String serverAddress, String pushRegId,
                                         String defaultCertificate, String defaultCertificatePassword,
                                         String... serverCertificateHashes) {
        this.serverAddress = serverAddress;
        this.pushRegId = pushRegId;
        this.defaultCertificate = defaultCertificate;
        this.defaultCertificatePassword = defaultCertificatePassword;
        this.serverCertificateHashes = serverCertificateHashes;
    }

    public String getDefaultCertificate() {
        return defaultCertificate;
    }

    public String getDefaultCertificatePassword() {
        return defaultCertificatePassword;
    }

    public String getPushRegId() {
        return pushRegId;
    }

    public String getServerAddress() {
        return serverAddress;
    }

    /**
     * Returns the same array the field holds, so changes made by the caller show up here.
     */
    public String[] getServerCertificateHashes() {
        return serverCertificateHashes;
    }

    public void setDefaultCertificate(String defaultCertificate) {
        this.defaultCertificate = defaultCertificate;
    }

    public void setDefaultCertificatePassword(String defaultCertificatePassword) {
        this.defaultCertificatePassword = defaultCertificatePassword;
    }

    public void setPushRegId(String pushRegId) {
        this.pushRegId = pushRegId;
    }

    public void setServerAddress(String serverAddress) {
        this.serverAddress = serverAddress;
    }

    /**
     * Stores the array it receives just as the constructor does.
     */
    public void setServerCertificateHashes(String... serverCertificateHashes) {
        this.serverCertificateHashes = serverCertificateHashes;
    }
}
