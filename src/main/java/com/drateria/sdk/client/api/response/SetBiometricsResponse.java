/*
 * Biometrics setting result; declares nothing beyond the generic base response.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.SetBiometricsRequest;

public class SetBiometricsResponse extends DrateRiaResponse<SetBiometricsRequest> {
}
