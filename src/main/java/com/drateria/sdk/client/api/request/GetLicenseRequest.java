/*
 * Request for the GET_LICENSE method carrying one long, lastUpdateLicenses.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetLicenseResponse;

public class GetLicenseRequest extends DrateRiaRequest<GetLicenseResponse> {

    /**
     * A primitive long, so it reads 0 until setLastUpdateLicenses is called rather than null.
     */
    private long lastUpdateLicenses;

    public GetLicenseRequest() {
        super(VeridiumIDAPIMethod.GET_LICENSE);
    }

    public long getLastUpdateLicenses() {
        return lastUpdateLicenses;
    }

    public void setLastUpdateLicenses(long lastUpdateLicenses) {
        this.lastUpdateLicenses = lastUpdateLicenses;
    }
}
