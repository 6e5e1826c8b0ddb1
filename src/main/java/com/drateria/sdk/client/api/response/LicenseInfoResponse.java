/*
 * Plain holder for one license entry: name, content, type and a lastModified long.
 */
package com.drateria.sdk.client.api.response;

public class LicenseInfoResponse {

    public String name;
    public String content;
    public String type;
    public long lastModified;

    public LicenseInfoResponse() {

    }
}
