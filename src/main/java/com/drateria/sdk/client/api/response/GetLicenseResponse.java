/*
 * Response to GetLicenseRequest whose license list is fixed at construction; the list is stored as
 * passed, not copied.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.GetLicenseRequest;

import java.util.List;

public class GetLicenseResponse extends DrateRiaResponse<GetLicenseRequest> {

    public final List<LicenseInfoResponse> licenses;

    public GetLicenseResponse(List<LicenseInfoResponse> licenses) {
        this.licenses = licenses;
    }
}
