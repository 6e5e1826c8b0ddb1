/*
 * Wraps an array of packed biometrics for the SET_BIOMETRICS endpoint; the array is the only field
 * this class adds to the JSON body.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.model.domain.client.registration.PackedBiometric;
import com.drateria.sdk.client.api.response.SetBiometricsResponse;

public class SetBiometricsRequest extends DrateRiaRequest<SetBiometricsResponse> {

    /**
     * The array is stored as given and is not copied, so later changes to its elements by the
     * caller still reach the payload.
     */
    private PackedBiometric[] biometrics;


    public SetBiometricsRequest() {
        super(VeridiumIDAPIMethod.SET_BIOMETRICS);
    }

    public SetBiometricsRequest(PackedBiometric[] biometrics) {
        // Delegates to the no-argument constructor so the endpoint setup happens in one place
        // before the array is stored.
        this();
        this.biometrics = biometrics;
    }

    public PackedBiometric[] getBiometrics() {
        return biometrics;
    }

    public void setBiometrics(PackedBiometric[] biometrics) {
        this.biometrics = biometrics;
    }
}
