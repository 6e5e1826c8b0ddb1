/*
 * Response fields filled by name from the server's answer: the latest member-definition update
 * stamp as a string, and the definitions list. Either one stays null when the answer lacks it.
 */
package com.drateria.sdk.client.api.response.discovery;

import com.drateria.sdk.client.api.model.domain.server.DrateRiaMemberDefinition;
import com.drateria.sdk.client.api.request.discovery.GetMembersRequest;
import com.drateria.sdk.client.api.response.DrateRiaResponse;

import java.util.List;

/**
 * The member definitions configured for users, as GetUpdates carries them.
 */
public class GetMembersResponse extends DrateRiaResponse<GetMembersRequest> {

    public String lastUpdateMemberDefinitions;
    public List<DrateRiaMemberDefinition> definitions;
}
