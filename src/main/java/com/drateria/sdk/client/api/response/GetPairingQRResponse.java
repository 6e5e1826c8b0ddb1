/*
 * Response to GetPairingQRRequest with three public strings: QR, token and URL.
 */
package com.drateria.sdk.client.api.response;

import com.drateria.sdk.client.api.request.GetPairingQRRequest;

public class GetPairingQRResponse extends DrateRiaResponse<GetPairingQRRequest> {

    public String QR;
    public String token;
    public String URL;
}
