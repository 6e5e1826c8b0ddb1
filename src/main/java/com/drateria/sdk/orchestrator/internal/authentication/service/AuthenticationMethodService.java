package com.drateria.sdk.orchestrator.internal.authentication.service;

import android.content.Context;

import com.google.gson.Gson;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentPolicyService;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;

/**
 * The authentication methods of one environment, for the authentication screen's presenter. No
 * caller asks anything of it yet beyond its existence, so it keeps none of what it is built from.
 */
public class AuthenticationMethodService {

    /**
     * Building one has no side effects and checks none of its arguments.
     */
    public AuthenticationMethodService(Context context,
                                       Gson gson,
                                       EnvironmentPolicyService environmentPolicyService,
                                       IAccountModel accountModel,
                                       EnvironmentStorage environmentStorage) {
    }
}
