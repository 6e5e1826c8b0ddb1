/*
 * Request for the GET_UPDATES method carrying device information and three last-update markers,
 * for member definitions, member profiles and settings, all held as strings. Every field starts
 * null and is filled only through its setter.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.model.domain.client.DeviceInformation;
import com.drateria.sdk.client.api.response.GetUpdatesResponse;

public class GetUpdatesRequest extends DrateRiaRequest<GetUpdatesResponse> {

    /**
     * Has a setter but no getter in this class, so code here can write it but cannot read it back.
     */
    private DeviceInformation deviceInformation;
    /**
     * Each last-update marker is an independent string, and setting one leaves the others
     * untouched.
     */
    private String lastUpdateMemberDefinitions;
    private String lastUpdateMemberProfiles;
    private String lastUpdateSettings;

    public GetUpdatesRequest() {
        super(VeridiumIDAPIMethod.GET_UPDATES);
    }

    public String getLastUpdateMemberDefinitions() {
        return lastUpdateMemberDefinitions;
    }

    public String getLastUpdateMemberProfiles() {
        return lastUpdateMemberProfiles;
    }

    public String getLastUpdateSettings() {
        return lastUpdateSettings;
    }

    public void setDeviceInformation(DeviceInformation deviceInformation) {
        this.deviceInformation = deviceInformation;
    }

    public void setLastUpdateMemberDefinitions(String lastUpdateMemberDefinitions) {
        this.lastUpdateMemberDefinitions = lastUpdateMemberDefinitions;
    }

    public void setLastUpdateMemberProfiles(String lastUpdateMemberProfiles) {
        this.lastUpdateMemberProfiles = lastUpdateMemberProfiles;
    }

    public void setLastUpdateSettings(String lastUpdateSettings) {
        this.lastUpdateSettings = lastUpdateSettings;
    }
}
