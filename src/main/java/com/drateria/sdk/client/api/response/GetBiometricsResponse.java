/*
 * Response to GetBiometricsRequest holding a public map from string keys to DrateRiaBiometricData,
 * null until assigned.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.biometrics.DrateRiaBiometricData;
import com.drateria.sdk.client.api.request.GetBiometricsRequest;

import java.util.Map;

public class GetBiometricsResponse extends DrateRiaResponse<GetBiometricsRequest> {

    public  Map<String, DrateRiaBiometricData> biometricsServerShared;
    public GetBiometricsResponse() {

    }
}
