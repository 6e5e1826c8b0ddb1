/*
 * Request for REMOVE_DEVICE with no fields of its own; the method constant and the
 * RemoveDeviceResponse type are all it adds.
 */
package com.drateria.sdk.client.api.request.session;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.RemoveDeviceResponse;

public class RemoveDeviceRequest extends DrateRiaRequest<RemoveDeviceResponse>   {

    public RemoveDeviceRequest() {
        super(VeridiumIDAPIMethod.REMOVE_DEVICE);
    }
}
