/*
 * Fieldless request for the REMOVE_ACCOUNT method, answered with RemoveAccountResponse; all the
 * data it sends comes from the base request.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.RemoveAccountResponse;

public class RemoveAccountRequest extends DrateRiaRequest<RemoveAccountResponse> {

    public RemoveAccountRequest() {
        super(VeridiumIDAPIMethod.REMOVE_ACCOUNT);
    }
}
