/*
 * Response to GetServerInfoRequest reporting the application version and build date strings plus
 * an array of DrateRiaBiometricInfo entries.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.model.domain.server.biometrics.DrateRiaBiometricInfo;
import com.drateria.sdk.client.api.request.GetServerInfoRequest;

public class GetServerInfoResponse extends DrateRiaResponse<GetServerInfoRequest> {

    public String applicationVersion;

    public String applicationbuildDate;

    public DrateRiaBiometricInfo[] biometricInfo;

}
