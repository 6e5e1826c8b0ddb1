package com.drateria.banking.model.data.domain;

import com.drateria.sdk.client.api.response.DeviceContext;

/**
 * Collects device-side values for a request: authentication mode, member and profile external ids,
 * the SDK's device context and a device id. Only those five fields have setters. transactionText,
 * ts, extraValues, val1 and val2 are not assigned anywhere in this class.
 */
public class DeviceData {
    private String authenticationMode;
    private String memberExternalId;
    private String profileExternalId;

    private DeviceContext context;

    private String deviceId;

    private String transactionText;
    private String ts;
    private String extraValues;

    private String val1;
    private String val2;

    public void setAuthenticationMode(String authenticationMode) {
        this.authenticationMode = authenticationMode;
    }

    public void setContext(DeviceContext context) {
        this.context = context;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public void setMemberExternalId(String memberExternalId) {
        this.memberExternalId = memberExternalId;
    }

    public void setProfileExternalId(String profileExternalId) {
        this.profileExternalId = profileExternalId;
    }

}
