/*
 * Recovery-mode request for REGISTER_PUSH_REGISTRATION_ID_RECOVERY_MODE carrying a final push
 * service id.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.RegisterPushServiceIdRecoveryModeResponse;

import java.nio.charset.StandardCharsets;

public class RegisterPushServiceIdRecoveryModeRequest
        extends AbstractClientCertificateRecoveryRequest<RegisterPushServiceIdRecoveryModeResponse> {

    public final String pushServiceId;

    public RegisterPushServiceIdRecoveryModeRequest(String pushServiceId) {
        super(VeridiumIDAPIMethod.REGISTER_PUSH_REGISTRATION_ID_RECOVERY_MODE);
        this.pushServiceId = pushServiceId;
    }

    @Override
    public byte[] getSingingMessage() {
        // The signing message is the device id followed by the push id, UTF-8 encoded; device id
        // d1 and push id p9 give the bytes of "d1p9", and a null push id appends "null".
        return (getDeviceId() + pushServiceId).getBytes(StandardCharsets.UTF_8);
    }
}
