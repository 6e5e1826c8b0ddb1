/*
 * Request for binding a session, sent by default under REGISTER_SESSION, with a second constructor
 * for another method. Callers fill its private fields through setters; only extraValues also has a
 * getter.
 */
package com.drateria.sdk.client.api.request.session;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.response.DeviceContext;
import com.drateria.sdk.client.api.response.session.BindSessionResponse;

public class BindSessionRequest extends DrateRiaRequest<BindSessionResponse> {

    private String extraValues;

    private DeviceContext context;

    private String profileId;

    private String sessionAlias;
    private String sessionAliasType;

    /**
     * Boxed Integer, so it stays null when no user presence was given.
     */
    private Integer userPresenceCode;


    public BindSessionRequest() {
        this(VeridiumIDAPIMethod.REGISTER_SESSION);
    }

    public BindSessionRequest(VeridiumIDAPIMethod method) {
        super(method);
    }

    public String getExtraValues() {
        return extraValues;
    }

    /**
     * The setter name differs from the field it writes: it stores the device context in context.
     */
    public void setAuthenticatorContext(DeviceContext context) {
        this.context = context;
    }

    public void setExtraValues(String extraValues) {
        this.extraValues = extraValues;
    }

    public void setProfileId(String profileId) {
        this.profileId = profileId;
    }

    public void setSessionAlias(String sessionAlias) {
        this.sessionAlias = sessionAlias;
    }

    public void setSessionAliasType(String sessionAliasType) {
        this.sessionAliasType = sessionAliasType;
    }

    /**
     * Parses the string into userPresenceCode, so "3" stores 3. A null argument leaves the field
     * unchanged, and a non-numeric string makes Integer.parseInt throw NumberFormatException.
     */
    public void setUserPresence(String userPresence) {
        if(userPresence!=null){
            userPresenceCode = Integer.parseInt(userPresence);
        }
    }
}
