/*
 * Request object for the GET_MEMBERS API method, carrying one optional string that the caller sets
 * before the request is sent; the generic parameter binds it to GetMembersResponse.
 */
package com.drateria.sdk.client.api.request.discovery;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.discovery.GetMembersResponse;

public class GetMembersRequest extends DrateRiaRequest<GetMembersResponse> {
    /**
     * Left null unless setLastUpdateMemberDefinitions is called.
     */
    private String lastUpdateMemberDefinitions;

    public GetMembersRequest(){
        super(VeridiumIDAPIMethod.GET_MEMBERS);
    }

    public String getLastUpdateMemberDefinitions() {
        return lastUpdateMemberDefinitions;
    }

    public void setLastUpdateMemberDefinitions(String lastUpdateMemberDefinitions) {
        this.lastUpdateMemberDefinitions = lastUpdateMemberDefinitions;
    }
}
