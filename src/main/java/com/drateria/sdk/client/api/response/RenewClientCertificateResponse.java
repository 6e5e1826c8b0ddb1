/*
 * Carries the device after a client certificate renewal; the single updatedDevice value is set
 * once in the constructor and cannot be reassigned.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaDevice;
import com.drateria.sdk.client.api.request.RenewClientCertificateRequest;

public class RenewClientCertificateResponse extends DrateRiaResponse<RenewClientCertificateRequest> {
    public final DrateRiaDevice updatedDevice;

    public RenewClientCertificateResponse(DrateRiaDevice updatedDevice) {
        this.updatedDevice = updatedDevice;
    }
}
