/*
 * Request for the DELETE_PROFILE method that names a profile by id and carries login data as a
 * string; both fields start null and are set only through their setters.
 */
package com.drateria.sdk.client.api.request;

import com.drateria.sdk.client.api.VeridiumIDAPIMethod;
import com.drateria.sdk.client.api.response.DeleteProfileResponse;

public class DeleteProfileRequest extends DrateRiaRequest<DeleteProfileResponse> {

    private String id;

    private String loginData;

    public DeleteProfileRequest() {
        super(VeridiumIDAPIMethod.DELETE_PROFILE);
    }

    public String getId() {
        return id;
    }

    public String getLoginData() {
        return loginData;
    }

    public void setId(String id) {
        this.id = id;
    }

    public void setLoginData(String loginData) {
        this.loginData = loginData;
    }
}
