/*
 * Holds a password and a push-registration object for the UNLOCK_CLIENT endpoint, and the base
 * class serializes both.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.model.domain.client.unlock.PushReg;
import com.drateria.sdk.client.api.response.UnlockClientResponse;

public final class UnlockClientRequest extends DrateRiaRequest<UnlockClientResponse> {
    private String password;
    /**
     * Starts as PushReg(null, false), so the body always has this object unless a caller replaces
     * the public field.
     */
    public PushReg pushReg = new PushReg(null,false);

    public UnlockClientRequest() {
        super(VeridiumIDAPIMethod.UNLOCK_CLIENT);
    }

    public void setPassword(String password) {
        this.password = password;
    }

}
