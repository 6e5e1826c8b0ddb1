/*
 * Wraps the environment client's callback calls for sessions in Tasks and turns each answer into
 * an AuthenticatingSession. Each public method creates a TaskCompletionSource and gives the client
 * a listener built from it by IDrateRiaListener.completing. It then chains an onSuccess mapping
 * onto that source's task: toSession for full answers, or just the status for getSessionStatus.
 * toSession copies the response's plain fields and rebuilds its raw challenge maps through Gson
 * into the private JSON classes below. Only the client and Gson are held, so calls share no state
 * and may run in any order.
 */
package com.drateria.sdk.orchestrator.internal.authentication.service;

import android.util.Base64;

import com.google.gson.Gson;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.sdk.client.api.DrateRiaClient;
import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatorSignature;
import com.drateria.sdk.client.api.model.domain.client.registration.AuthenticatorKey;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaAuthenticationStatus;
import com.drateria.sdk.client.api.model.domain.server.biometrics.DrateRiaBiometricStatus;
import com.drateria.sdk.client.api.model.domain.server.registration.DrateRiaProfile;
import com.drateria.sdk.client.api.response.DeviceContext;
import com.drateria.sdk.client.api.response.RequestAuthenticationResponse;
import com.drateria.sdk.client.api.response.session.AuthorizeSessionResponse;
import com.drateria.sdk.client.api.response.session.BindSessionResponse;
import com.drateria.sdk.client.api.response.session.ChooseAuthenticationResponse;
import com.drateria.sdk.client.api.response.session.GetSessionResponse;
import com.drateria.sdk.client.api.response.session.GetSessionStatusResponse;
import com.drateria.sdk.client.api.response.session.SessionResponse;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticatingSession;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationDevice;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationMethodChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.EnrollMethodChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.IdentityToken;
import com.drateria.sdk.orchestrator.internal.authentication.model.SessionStatus;
import com.drateria.sdk.orchestrator.internal.device.context.ContextData;
import com.drateria.sdk.orchestrator.internal.registration.model.AuthenticationKey;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.task.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The session calls of one environment's server, each answered as an AuthenticatingSession (or
 * its status). The session's identity carries only the ids the server sent; the caller puts the
 * stored profile in its place.
 */
public class SessionService {

    /**
     * Carries every request to the environment's server; each of its calls takes the arguments
     * plus a completing listener.
     */
    private final DrateRiaClient mClient;
    /**
     * Does two jobs: it re-reads challenge maps into the JSON classes, and it writes the identity
     * token back out as a JSON string.
     */
    private final Gson mGson;

    public SessionService(DrateRiaClient client, Gson gson) {
        mClient = client;
        mGson = gson;
    }

    public Task<AuthenticatingSession> getSession(String sessionId) {
        // The listener completes this source, and the task returned is the source's task chained
        // to toSession.
        TaskCompletionSource<GetSessionResponse> source = new TaskCompletionSource<>();
        mClient.getSession(sessionId, IDrateRiaListener.completing(source));
        return source.getTask().onSuccess(task -> toSession(task.getResult()));
    }

    /**
     * Binds the session known by the alias (a QR or push alias) to the profile.
     */
    public Task<AuthenticatingSession> bindSession(String sessionAliasType, String sessionAlias, String profileId,
                                                   String extraValues, DeviceContext context, String userPresence) {
        TaskCompletionSource<BindSessionResponse> source = new TaskCompletionSource<>();
        mClient.bindSession(sessionAliasType, sessionAlias, profileId, extraValues, context, userPresence, IDrateRiaListener.completing(source));
        return source.getTask().onSuccess(task -> toSession(task.getResult()));
    }

    public Task<SessionStatus> getSessionStatus(String sessionId) {
        TaskCompletionSource<GetSessionStatusResponse> source = new TaskCompletionSource<>();
        mClient.getSessionStatus(sessionId, IDrateRiaListener.completing(source));
        // Only the status string is mapped, through SessionStatus.fromStatus; no identity or
        // challenges come with it.
        return source.getTask().onSuccess(task -> SessionStatus.fromStatus(task.getResult().status));
    }

    /**
     * Chooses the authentication challenge (by its id) the user picked.
     */
    public Task<AuthenticatingSession> chooseAuthenticationMethod(String sessionId, String choiceCommandId, DeviceContext context) {
        TaskCompletionSource<ChooseAuthenticationResponse> source = new TaskCompletionSource<>();
        mClient.chooseAuthenticationMethod(sessionId, choiceCommandId, context, IDrateRiaListener.completing(source));
        return source.getTask().onSuccess(task -> toSession(task.getResult()));
    }

    /**
     * Opens a session on the server for a profile of this device.
     */
    public Task<AuthenticatingSession> authenticationRequest(String memberExternalId, String authenticationMode,
                                                             String profileExternalId, Map<String, Object> extraValues) {
        TaskCompletionSource<RequestAuthenticationResponse> source = new TaskCompletionSource<>();
        mClient.authenticationRequest(memberExternalId, authenticationMode, profileExternalId, extraValues, IDrateRiaListener.completing(source));
        return source.getTask().onSuccess(task -> toSession(task.getResult()));
    }

    /**
     * Sends the outcome of the authenticators (AUTHENTICATED, CANCELED or FAILED): their
     * signatures, the PIN if one was entered, the public keys of their new keys, and the device
     * context gathered for the session.
     */
    public Task<AuthenticatingSession> authorizeSession(String sessionId, String authenticationMode,
                                                        DrateRiaAuthenticationStatus result,
                                                        List<AuthenticatorSignature> signatures, String pin,
                                                        List<AuthenticationKey> authenticationKeys,
                                                        ContextData contextData) {
        // Each signature yields one biometric status for its authenticator, built with the
        // constants true and 0. signatures is iterated directly, so it must not be null; an empty
        // list sends an empty array.
        List<DrateRiaBiometricStatus> methods = new ArrayList<>();
        for (AuthenticatorSignature signature : signatures) {
            methods.add(new DrateRiaBiometricStatus(signature.authenticator, true, 0));
        }
        List<AuthenticatorKey> keys = new ArrayList<>();
        // A null key list is sent as an empty list. Each key's algorithm comes from its public
        // key's getAlgorithm name, looked up by AuthenticatorKey.Algorithm.fromAlias.
        if (authenticationKeys != null) {
            for (AuthenticationKey key : authenticationKeys) {
                keys.add(new AuthenticatorKey(key.authenticator, key.publicKey,
                        AuthenticatorKey.Algorithm.fromAlias(key.publicKey.getAlgorithm())));
            }
        }
        // With no context data, the location, the behaviour data and the device context all go as
        // null. The location is read from the device context itself.
        DeviceContext context = contextData != null ? contextData.getDeviceContext() : null;

        TaskCompletionSource<AuthorizeSessionResponse> source = new TaskCompletionSource<>();
        // The client takes the mode before the session id, the reverse of this method's parameter
        // order.
        mClient.authorizeSession(authenticationMode, sessionId,
                methods.toArray(new DrateRiaBiometricStatus[0]),
                signatures,
                pin,
                result,
                context != null ? context.location : null,
                keys,
                contextData != null ? contextData.getBehaviourData() : null,
                context,
                IDrateRiaListener.completing(source));
        return source.getTask().onSuccess(task -> toSession(task.getResult()));
    }

    /**
     * Shared by every call returning a session. A null status stays null rather than going through
     * fromStatus. Missing challenge lists become empty lists, so callers never see null there.
     */
    private AuthenticatingSession toSession(SessionResponse<?> response) {
        AuthenticatingSession.Builder builder = new AuthenticatingSession.Builder()
                .setSessionId(response.sessionId)
                .setSessionStatus(response.status != null ? SessionStatus.fromStatus(response.status) : null)
                .setSessionMode(response.sessionMode)
                .setTimeout(response.timeout)
                .setTransactionText(response.transactionText)
                .setExploiterContext(response.exploiterContext)
                .setUserPresenceOptions(response.userPresenceOptions)
                .setAuthenticationChallenges(toAuthenticationChallenges(response.authenticationChallenges))
                .setEnrollMethodChallenges(toEnrollMethodChallenges(response.profileId, response.enrollMethodChallenges));
        // An identity is set only when the server named a profile. It is a bare DrateRiaProfile
        // carrying just the three ids, wrapped with a null second argument.
        // AuthenticationService.withLocalData later swaps it for the stored profile with the same
        // id, when one exists.
        if (response.profileId != null) {
            DrateRiaProfile profile = new DrateRiaProfile();
            profile.id = response.profileId;
            profile.profileExternalId = response.profileExternalId;
            profile.memberExternalId = response.memberExternalId;
            builder.setIdentity(new AuthenticatorProfile(profile, (String) null));
        }
        // The authenticating device is set only when sent, and keeps just its id and external id.
        if (response.authenticatingDevice != null) {
            builder.setAuthenticatingDevice(new AuthenticationDevice(response.authenticatingDevice.id,
                    response.authenticatingDevice.externalId));
        }
        // The whole token is re-serialized to JSON text for the IdentityToken, and its other two
        // arguments are null. The token's two uba outputs are also copied onto the session as user
        // behaviour motion and context.
        if (response.identityToken != null) {
            builder.setIdentityToken(new IdentityToken(mGson.toJson(response.identityToken), null, null))
                    .setUserBehaviourMotion(response.identityToken.ubaOutput)
                    .setUserBehaviourContext(response.identityToken.ubaContextOutput);
        }
        return builder.build();
    }

    /**
     * Each raw map is turned into a JSON tree and parsed as AuthenticationChallengeJson, so Gson's
     * field names drive the mapping. Absent fields keep Java defaults: null, false or 0.
     */
    private List<AuthenticationChallenge> toAuthenticationChallenges(List<Map<String, Object>> challenges) {
        List<AuthenticationChallenge> result = new ArrayList<>();
        if (challenges == null) {
            return result;
        }
        for (Map<String, Object> map : challenges) {
            AuthenticationChallengeJson json = mGson.fromJson(mGson.toJsonTree(map), AuthenticationChallengeJson.class);
            List<AuthenticationMethodChallenge> methods = new ArrayList<>();
            // A challenge without method challenges still appears, with an empty method list.
            // Challenge strings are decoded with Base64.DEFAULT, and a null string stays null.
            // Malformed Base64 makes Base64.decode throw IllegalArgumentException.
            if (json.authenticationMethodChallenges != null) {
                for (AuthenticationMethodChallengeJson method : json.authenticationMethodChallenges) {
                    methods.add(new AuthenticationMethodChallenge(method.id,
                            method.challenge != null ? Base64.decode(method.challenge, Base64.DEFAULT) : null,
                            method.timeout, method.keyId, method.retries, method.configuration));
                }
            }
            // implicitOption is a primitive, so an absent value reads as false.
            result.add(new AuthenticationChallenge(json.id, methods, json.implicitOption));
        }
        return result;
    }

    /**
     * The response's profileId is given to every enroll challenge; it may be null when the server
     * sent none.
     */
    private List<EnrollMethodChallenge> toEnrollMethodChallenges(String profileId, List<Map<String, Object>> challenges) {
        List<EnrollMethodChallenge> result = new ArrayList<>();
        if (challenges == null) {
            return result;
        }
        for (Map<String, Object> map : challenges) {
            // The same tree round trip as for authentication challenges; this one does no Base64
            // decoding.
            EnrollMethodChallengeJson json = mGson.fromJson(mGson.toJsonTree(map), EnrollMethodChallengeJson.class);
            result.add(new EnrollMethodChallenge(profileId, json.type, json.enrollmentTrackerId, json.reason,
                    json.mandatory, json.userMessage, json.configuration));
        }
        return result;
    }


    /**
     * A session's authentication challenge as the server sends it; the challenge bytes in Base64.
     */
    private static class AuthenticationChallengeJson {
        String id;
        boolean implicitOption;
        List<AuthenticationMethodChallengeJson> authenticationMethodChallenges;
    }

    /**
     * timeout and retries are primitives, so absent values read as 0.
     */
    private static class AuthenticationMethodChallengeJson {
        String id;
        String challenge;
        long timeout;
        String keyId;
        int retries;
        Map<String, Object> configuration;
    }

    private static class EnrollMethodChallengeJson {
        String type;
        String enrollmentTrackerId;
        String reason;
        /**
         * Boxed, so an absent mandatory flag stays null instead of becoming false.
         */
        Boolean mandatory;
        String userMessage;
        Map<String, Object> configuration;
    }
}
