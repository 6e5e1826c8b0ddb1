/*
 * Public-field identity token: ids, subject, authenticating and exploiter device ids, three long
 * time values, and two user-behaviour outputs.
 */
package com.drateria.sdk.client.api.model.domain.server;

public class DrateRiaIdentityToken {



    public String id;
    public String subject;

    public String authenticationDeviceId;
    public String exploiterDeviceId;

    public long authenticationRequestTime;
    public long authenticationGrantedTime;
    public long expirationTime;
    
    public UserBehaviourOutput ubaOutput;
    public UserBehaviourOutput ubaContextOutput;
}
