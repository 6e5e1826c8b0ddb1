/*
 * Adds no fields; only the inherited status, error and text apply.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.RegisterPushRegistrationIdRequest;

public class RegisterPushRegistrationIdResponse extends
        DrateRiaResponse<RegisterPushRegistrationIdRequest> {
}
