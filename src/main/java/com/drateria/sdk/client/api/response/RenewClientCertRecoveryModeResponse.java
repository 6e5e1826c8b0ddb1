/*
 * Returns the device record after a client certificate is renewed in recovery mode, as a public
 * final field fixed at construction alongside the inherited status fields.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaDevice;
import com.drateria.sdk.client.api.request.RenewClientCertRecoveryModeRequest;

public class RenewClientCertRecoveryModeResponse extends DrateRiaResponse<RenewClientCertRecoveryModeRequest> {
    public final DrateRiaDevice updatedDevice;

    public RenewClientCertRecoveryModeResponse(DrateRiaDevice updatedDevice) {
        this.updatedDevice = updatedDevice;
    }
}
