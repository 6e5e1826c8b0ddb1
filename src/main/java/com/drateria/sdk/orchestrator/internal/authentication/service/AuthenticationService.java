package com.drateria.sdk.orchestrator.internal.authentication.service;

import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.model.data.persistence.account.IAccountModel;
import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatorSignature;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaAuthenticationStatus;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticatingSession;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationChallenge;
import com.drateria.sdk.orchestrator.internal.core.CoreSdkManager;
import com.drateria.sdk.orchestrator.internal.device.context.ContextDataService;
import com.drateria.sdk.orchestrator.internal.registration.model.AuthenticationKey;
import com.drateria.sdk.task.Task;

import java.util.List;
import java.util.Map;

/**
 * Takes one session of the environment from the server to its authorization: the session comes
 * with the stored profile as its identity and the context challenges the environment's settings
 * ask for; the authorization sends the authenticators' result with the context gathered for them.
 */
public class AuthenticationService {

    private final SessionService mSessionService;
    private final IAccountModel mAccountModel;
    private final ContextDataService mContextDataService;

    /**
     * Private: instances come only from Factory.
     */
    private AuthenticationService(SessionService sessionService, IAccountModel accountModel,
                                  ContextDataService contextDataService) {
        mSessionService = sessionService;
        mAccountModel = accountModel;
        mContextDataService = contextDataService;
    }

    public Task<AuthenticatingSession> getSession(String sessionId) {
        // withLocalData is applied to the server's session before the caller sees it.
        return mSessionService.getSession(sessionId).onSuccess(task -> withLocalData(task.getResult()));
    }

    /**
     * Binds the session known by the alias to the profile, with this device's context and the
     * user's presence answer.
     */
    public Task<AuthenticatingSession> bindSession(String sessionAliasType, String sessionAlias, String profileId,
                                                   String extraValues, String userPresence) {
        // No session exists yet, so the challenges come from the environment's settings. Only the
        // device context part of the gathered data is sent.
        return mContextDataService.getContextData(mContextDataService.getContextChallenges())
                .onSuccessTask(task -> mSessionService.bindSession(sessionAliasType, sessionAlias, profileId,
                        extraValues, task.getResult().getDeviceContext(), userPresence))
                .onSuccess(task -> withLocalData(task.getResult()));
    }

    /**
     * Tells the server which of the session's authentication challenges the user chose.
     */
    public Task<AuthenticatingSession> chooseAuthenticationMethod(AuthenticatingSession session,
                                                                  AuthenticationChallenge challenge) {
        // Here the session's own challenges decide what is gathered.
        return mContextDataService.getContextData(session.getContextChallenges())
                .onSuccessTask(task -> mSessionService.chooseAuthenticationMethod(session.getSessionId(),
                        challenge.getId(), task.getResult().getDeviceContext()))
                .onSuccess(task -> withLocalData(task.getResult()));
    }

    /**
     * Opens a session for the stored profile, in the account's authentication mode.
     */
    public Task<AuthenticatingSession> authenticationRequest(AuthenticatorProfile identity,
                                                             Map<String, Object> extraValues) {
        // A null identity or a null authenticator type throws NullPointerException.
        return mSessionService.authenticationRequest(identity.getMemberExternalId(),
                mAccountModel.getPhoneAuthenticatorType().name(), identity.getExternalId(), extraValues)
                .onSuccess(task -> withLocalData(task.getResult()));
    }

    /**
     * The stored profile with that id, or else with that external id; null when there is none.
     */
    public AuthenticatorProfile getIdentity(String profileId) {
        AuthenticatorProfile identity = mAccountModel.getAuthenticatorProfileById(profileId);
        // The lookup by id wins: a profile whose id equals another's external id is returned
        // first.
        return identity != null ? identity : mAccountModel.getAuthenticatorProfileByExternalId(profileId);
    }

    /**
     * Gathers the session's context data, then authorizes the session in the account's
     * authentication mode with what the authenticators gave.
     */
    public Task<AuthenticatingSession> authorize(AuthenticatingSession session, DrateRiaAuthenticationStatus result,
                                                 List<AuthenticatorSignature> signatures, String pin,
                                                 List<AuthenticationKey> authenticationKeys) {
        // Unlike bind and choose, authorize sends the whole gathered context data, not only the
        // device context.
        return mContextDataService.getContextData(session.getContextChallenges())
                .onSuccessTask(task -> mSessionService.authorizeSession(session.getSessionId(),
                        mAccountModel.getPhoneAuthenticatorType().name(), result, signatures, pin,
                        authenticationKeys, task.getResult()))
                .onSuccess(task -> withLocalData(task.getResult()));
    }

    /**
     * Every session this service returns passes through here.
     */
    private AuthenticatingSession withLocalData(AuthenticatingSession session) {
        AuthenticatorProfile identity = session.getIdentity();
        if (identity != null) {
            // The stored profile replaces the server's copy so its local settings come along. An
            // identity not stored here stays as the server sent it.
            AuthenticatorProfile stored = mAccountModel.getAuthenticatorProfileById(identity.getId());
            if (stored != null) {
                identity = stored;
            }
        }
        // The challenges are set from the environment's current settings every time, replacing any
        // the session carried. The given session is only the builder's starting point.
        return new AuthenticatingSession.Builder(session)
                .setIdentity(identity)
                .setContextChallenges(mContextDataService.getContextChallenges())
                .build();
    }

    /**
     * Makes one service for each authentication the environment runs.
     */
    public static class Factory {

        private final SessionService mSessionService;
        private final IAccountModel mAccountModel;
        private final ContextDataService mContextDataService;

        /**
         * Each service from create shares these three objects.
         */
        public Factory(CoreSdkManager coreSdkManager,
                       SessionService sessionService,
                       IAccountModel accountModel,
                       ContextDataService contextDataService,
                       AuthenticationMethodService authenticationMethodService) {
            mSessionService = sessionService;
            mAccountModel = accountModel;
            mContextDataService = contextDataService;
        }

        public AuthenticationService create() {
            return new AuthenticationService(mSessionService, mAccountModel, mContextDataService);
        }
    }
}
