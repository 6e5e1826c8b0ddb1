/*
 * Recovery-mode request for GET_NOTIFICATIONS_RECOVERY_MODE that adds no fields of its own.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetNotificationsRecoveryModeResponse;

public class GetNotificationsRecoveryModeRequest
        extends AbstractClientCertificateRecoveryRequest<GetNotificationsRecoveryModeResponse> {

    public GetNotificationsRecoveryModeRequest() {
        super(VeridiumIDAPIMethod.GET_NOTIFICATIONS_RECOVERY_MODE);
    }

    @Override
    public byte[] getSingingMessage() {
        // The signing message is only the inherited device id, encoded by getBytes() with no
        // argument, so the JVM default charset applies.
        return getDeviceId().getBytes();
    }
}
