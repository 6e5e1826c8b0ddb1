/*
 * Has no fields of its own, so its JSON body holds only the base class's non-transient fields.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.TestResponse;

public final class TestRequest extends DrateRiaRequest<TestResponse> {
    public TestRequest() {
        super(VeridiumIDAPIMethod.TEST);
    }
}
