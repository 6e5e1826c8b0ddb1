/*
 * Request for the GET_PAIRING_QR method carrying the external id of a member definition; the field
 * starts null and is read and written only through its getter and setter.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.GetPairingQRResponse;

public class GetPairingQRRequest extends DrateRiaRequest<GetPairingQRResponse>{

    private String memberDefinitionExtId;

    public GetPairingQRRequest() {
        super(VeridiumIDAPIMethod.GET_PAIRING_QR);
    }

    public String getMemberDefinitionExtId() {
        return memberDefinitionExtId;
    }

    public void setMemberDefinitionExtId(String memberDefinitionExtId) {
        this.memberDefinitionExtId = memberDefinitionExtId;
    }
}
