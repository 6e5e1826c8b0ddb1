/*
 * Holds the parsed fields of a licence: identity, contact details, a sub-licensing public key, the
 * start, expiration and grace-end times, and the package and certificate constraints in Enforce.
 * All fields are final and public.
 */
package com.drateria.mobilesdk.model.data.domain.datamodel;

import java.util.List;

public class LicenseContent {

    public final String type, name;
    public final long lastModified;
    public final String companyName, contactInfo, contactEmail, subLicensingPublicKey;
    public final long startDate, expirationDate, graceEndDate;
    public final Enforce enforce;

    /**
     * lastModified comes in as an int and is widened into the long field.
     */
    public LicenseContent(String type, String name, int lastModified, String companyName, String contactInfo, String contactEmail, String subLicensingPublicKey, long startDate, long expirationDate, long graceEndDate, Enforce enforce) {
        this.type = type;
        this.name = name;
        this.lastModified = lastModified;
        this.companyName = companyName;
        this.contactInfo = contactInfo;
        this.contactEmail = contactEmail;
        this.subLicensingPublicKey = subLicensingPublicKey;
        this.startDate = startDate;
        this.expirationDate = expirationDate;
        this.graceEndDate = graceEndDate;
        this.enforce = enforce;
    }

    /**
     * Lists the package names and server certificate hashes a licence is tied to. The lists are
     * stored as given.
     */
    public static class Enforce {

        public final List<String> packageNames;
        public final List<String> serverCertHashes;

        public Enforce(List<String> packageNames, List<String> serverCertHashes) {
            this.packageNames = packageNames;
            this.serverCertHashes = serverCertHashes;
        }
    }
}
