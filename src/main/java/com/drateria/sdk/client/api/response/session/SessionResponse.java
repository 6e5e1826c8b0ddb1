/*
 * Adds the full session fields to the status fields inherited from SessionStatusResponse. The
 * request type parameter ties each subclass to the call that produced it. Every field is public
 * and filled by name, so a field absent from the answer stays null, or 0 for timeout.
 */
package com.drateria.sdk.client.api.response.session;

import com.drateria.sdk.client.api.model.domain.server.DrateRiaIdentityToken;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaMetaDevice;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.DeviceContext;

import java.util.List;
import java.util.Map;

/**
 * An authentication session as the server holds it: what an AuthenticatingSession is built from.
 */
public class SessionResponse<T extends DrateRiaRequest> extends SessionStatusResponse<T> {

    public String sessionMode;

    /**
     * Milliseconds the session stays open.
     */
    public long timeout;
    public String transactionText;
    public String authenticationMode;

    public String profileId;
    public String profileExternalId;
    public String memberExternalId;

    public String sessionAlias;
    public String sessionAliasType;

    public DrateRiaMetaDevice authenticatingDevice;
    public DeviceContext exploiterContext;
    public DrateRiaIdentityToken identityToken;
    public List<String> userPresenceOptions;

    /**
     * Each challenge is a raw key-value map, so its keys and value types are checked only where
     * the challenge is read.
     */
    public List<Map<String, Object>> authenticationChallenges;
    public List<Map<String, Object>> contextChallenges;
    public List<Map<String, Object>> enrollMethodChallenges;
}
