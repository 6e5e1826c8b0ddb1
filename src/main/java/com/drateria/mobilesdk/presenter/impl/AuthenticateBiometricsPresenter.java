package com.drateria.mobilesdk.presenter.impl;

import android.os.Bundle;
import android.util.Base64;

import com.google.gson.Gson;
import com.drateria.mobilesdk.VeridiumConstants;
import com.drateria.mobilesdk.managers.AuthenticationManager;
import com.drateria.mobilesdk.model.data.domain.datamodel.AuthenticatorProfile;
import com.drateria.mobilesdk.otp.OtpProvider;
import com.drateria.mobilesdk.otp.SystemWallClock;
import com.drateria.mobilesdk.otp.TotpClock;
import com.drateria.mobilesdk.otp.TotpOptions;
import com.drateria.mobilesdk.presenter.BaseAbstractPresenter;
import com.drateria.mobilesdk.view.ui.screen.IAuthenticateBiometricsActionView;
import com.drateria.sdk.DrateRiaException;
import com.drateria.sdk.authenticator.certificate.CertificateAuthenticator;
import com.drateria.sdk.authenticator.certificate.CertificateAuthenticatorRequestOptions;
import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatorSignature;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.client.api.model.domain.client.registration.AuthenticatorKey;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaAuthenticationStatus;
import com.drateria.sdk.client.api.response.DeviceContext;
import com.drateria.sdk.integration.gms.location.FusedLocationManager;
import com.drateria.sdk.orchestrator.R;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationErrorResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse;
import com.drateria.sdk.orchestrator.api.response.DrateRiaAuthenticationResponse.AuthenticationStatus;
import com.drateria.sdk.orchestrator.api.response.DrateRiaErrorResponse;
import com.drateria.sdk.orchestrator.internal.LocalizedErrorAdapter;
import com.drateria.sdk.orchestrator.internal.authentication.method.AuthenticationMethodFactory;
import com.drateria.sdk.orchestrator.internal.authentication.method.PinAuthenticatorConfig;
import com.drateria.sdk.orchestrator.internal.authentication.method.TotpAuthenticatorConfig;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticatingSession;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationCode;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticationMethodChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticatorAssertionResponse;
import com.drateria.sdk.orchestrator.internal.authentication.model.AuthenticatorErrorResponse;
import com.drateria.sdk.orchestrator.internal.authentication.model.EnrollMethodChallenge;
import com.drateria.sdk.orchestrator.internal.authentication.model.OfflineSessionAttributes;
import com.drateria.sdk.orchestrator.internal.authentication.model.SessionStatus;
import com.drateria.sdk.orchestrator.internal.authentication.service.AuthenticationMethodService;
import com.drateria.sdk.orchestrator.internal.authentication.service.AuthenticationService;
import com.drateria.sdk.orchestrator.internal.device.context.ContextData;
import com.drateria.sdk.orchestrator.internal.device.context.ContextDataService;
import com.drateria.sdk.orchestrator.internal.pairing.EnvironmentStorage;
import com.drateria.sdk.orchestrator.internal.registration.RegistrationManager;
import com.drateria.sdk.task.Task;
import com.drateria.sdk.util.Strings;

import org.json.JSONException;
import org.json.JSONObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * The logic of the authentication screen.
 * <p>
 * A session: the session as the server holds it, the context dialog (the user accepts, declines or
 * picks the code the requester shows), the session bound to the profile with that answer, the
 * authenticator updates the server asks for, the choice among its authentication challenges, the
 * transaction text, the authenticators of the chosen challenge, then their signed result sent to
 * the server. A local authentication opens a session for the profile and goes the same way from
 * the binding on.
 * <p>
 * An authentication code and an offline OTP need no server: the profile's own authenticators sign
 * the code (or the QR's machine id and salt), and the result is the code for the caller's server
 * or the one-time passcode of the environment's TOTP rule.
 */
public class AuthenticateBiometricsPresenter extends BaseAbstractPresenter<IAuthenticateBiometricsActionView> {

    /**
     * A session is bound by its own id.
     */
    private static final String SESSION_ALIAS_TYPE = "SESSION_ID";
    /**
     * The PIN authenticator's method id. Its options are laid out differently from the other
     * authenticators' in authenticatorOptions.
     */
    private static final String PIN = "PIN";
    /**
     * The algorithm requested from every authenticator. It is also assumed for any response that
     * names no algorithm.
     */
    private static final String SIGNATURE_ALGORITHM = AuthenticatorKey.Algorithm.SHA256withECDSA.name();

    private final AuthenticationManager mAuthenticationManager;
    private final AuthenticationService mAuthenticationService;
    private final EnvironmentStorage mEnvironmentStorage;
    private final ContextDataService mContextDataService;
    private final FusedLocationManager mLocationManager;
    private final LocalizedErrorAdapter mLocalizedErrorAdapter;
    private final String mProfileId;
    private final Gson mGson = new Gson();

    /**
     * The session being authorized; null for an authentication code and an offline OTP.
     */
    private AuthenticatingSession mSession;
    /**
     * The profile being authenticated. A bound session's identity replaces it when the server
     * sends one.
     */
    private AuthenticatorProfile mIdentity;
    /**
     * Set only for an authentication code. It goes into the stored code and the caller's response.
     */
    private String mExternalSessionId;
    /**
     * Set only for an offline OTP. complete() checks it after mSession to tell the three flows
     * apart.
     */
    private OfflineSessionAttributes mOfflineSession;

    /**
     * The updates the server asks for. They run one at a time, before any challenge.
     * mCurrentEnrollment is the one currently on screen.
     */
    private final LinkedList<EnrollMethodChallenge> mPendingEnrollments = new LinkedList<>();
    private EnrollMethodChallenge mCurrentEnrollment;
    /**
     * The authenticators of the chosen challenge still to run, in order. mResponses collects their
     * answers in the same order.
     */
    private final LinkedList<AuthenticationMethodChallenge> mPendingMethods = new LinkedList<>();
    private final List<AuthenticatorAssertionResponse> mResponses = new ArrayList<>();

    public AuthenticateBiometricsPresenter(AuthenticationManager authenticationManager,
                                           AuthenticationService.Factory authenticationServiceFactory,
                                           RegistrationManager registrationManager,
                                           EnvironmentStorage environmentStorage,
                                           ContextDataService contextDataService,
                                           FusedLocationManager locationManager,
                                           LocalizedErrorAdapter localizedErrorAdapter,
                                           AuthenticationMethodService authenticationMethodService,
                                           String profileId) {
        mAuthenticationManager = authenticationManager;
        mAuthenticationService = authenticationServiceFactory.create();
        mEnvironmentStorage = environmentStorage;
        mContextDataService = contextDataService;
        mLocationManager = locationManager;
        mLocalizedErrorAdapter = localizedErrorAdapter;
        mProfileId = profileId;
    }

    /**
     * The device's context (location, motion) is gathered while the screen is attached, so that a
     * session's context challenges find it.
     */
    @Override
    public void setView(IAuthenticateBiometricsActionView view) {
        super.setView(view);
        if (view != null) {
            mContextDataService.startContextProviders();
        } else {
            // Detaching stops the providers. From then on onMain drops any late task results,
            // because getView() is null.
            mContextDataService.stopContextProviders();
        }
    }

    /**
     * Authenticates the session (pushed, from a deep link or from a QR code). With an assertion in
     * progress the authenticator launched before the screen was recreated is still to answer, so
     * only the session is fetched again.
     */
    public void authenticate(String profileId, String sessionId, Map<String, String> extraValues,
                             boolean pushAuthentication, String delegateMessage, boolean assertionInProgress) {
        // Gson would turn a null map into the text "null", so a missing map is kept as a real
        // null.
        String extra = extraValues != null ? mGson.toJson(extraValues) : null;
        getView().showProgress(R.string.drateria_processing);
        Task<AuthenticatingSession> session = mAuthenticationService.getSession(sessionId);
        // The requester's location is resolved from the fetched session before the dialog opens,
        // because the dialog shows it.
        Task<VeridiumBopsLocation> location = session.onSuccess(task -> exploiterLocation(task.getResult().getExploiterContext()));
        onMain(location, task -> {
            // The session's result is ready here, because the location task ran only after it.
            mSession = session.getResult();
            mIdentity = mSession.getIdentity();
            // The dialog and the binding already happened before the screen was recreated. Only
            // the pending methods are rebuilt, so the awaited answer carries on the chain.
            if (assertionInProgress) {
                resumeAssertion();
                return;
            }
            getView().showAuthenticationContextDialog(
                    mIdentity != null ? mIdentity.getAlias() : null,
                    mSession.getTimeout(),
                    contextItems(mSession.getExploiterContext()),
                    task.getResult(),
                    mSession.getUserPresenceOptions(),
                    delegateMessage,
                    new IAuthenticateBiometricsActionView.OnDialogListener() {
                        @Override
                        public void onAccepted(String selected) {
                            getView().showProgress(R.string.drateria_processing);
                            // The session is bound by its own id. extra carries the JSON of
                            // extraValues, and selected is the user's pick in the dialog.
                            onMain(mAuthenticationService.bindSession(SESSION_ALIAS_TYPE, sessionId, profileId, extra, selected),
                                    bound -> startSession(bound.getResult()));
                        }

                        @Override
                        public void onDeclined() {
                            cancelSession();
                        }
                    });
        });
    }

    /**
     * Signs the authentication code with the profile's authenticator; the caller's response carries
     * the code's id, the code itself is handed out once by the AuthenticationManager.
     */
    public void authenticate(String authCode, String profileId, String externalSessionId, boolean assertionInProgress) {
        mExternalSessionId = externalSessionId;
        // The UTF-8 bytes of the code are the challenge that every authenticator signs.
        startLocal(profileId, authCode.getBytes(StandardCharsets.UTF_8), assertionInProgress);
    }

    /**
     * The one-time passcode for the QR of an offline login: the fields at VeridiumConstants'
     * indexes name the machine, the profile and the salt.
     */
    public void authenticateOffline(String[] qrFields, boolean assertionInProgress) {
        // qrFields must be longer than the largest of these indexes, or this throws
        // ArrayIndexOutOfBoundsException.
        mOfflineSession = new OfflineSessionAttributes(qrFields[VeridiumConstants.PROFILE_ID_INDEX],
                qrFields[VeridiumConstants.SALT_ID_INDEX], qrFields[VeridiumConstants.MACHINE_ID_INDEX]);
        // The profile comes from the QR, not from the profileId the presenter was built with.
        startLocal(mOfflineSession.getProfileExternalId(), offlineChallenge(), assertionInProgress);
    }

    /**
     * Authenticates the profile in a session the device opens for it.
     */
    public void authenticateLocal(String profileId, boolean assertionInProgress) {
        mIdentity = mAuthenticationService.getIdentity(profileId);
        // An unknown profile ends the flow before any request is sent.
        if (mIdentity == null) {
            fail(new DrateRiaException(-1, getResourceString(R.string.drateria_authentication_no_method)));
            return;
        }
        getView().showProgress(R.string.drateria_processing);
        onMain(mAuthenticationService.authenticationRequest(mIdentity, null), task -> {
            // After recreation only the session is kept and the pending methods rebuilt. The
            // updates, the choice and the transaction dialog were already done.
            if (assertionInProgress) {
                mSession = task.getResult();
                resumeAssertion();
            } else {
                startSession(task.getResult());
            }
        });
    }

    public void onAuthenticationMethodOptionSelected(AuthenticationChallenge challenge) {
        // Without a session (an authentication code or an offline OTP) there is no server to tell
        // about the choice.
        if (mSession == null) {
            useChallenge(challenge);
            return;
        }
        getView().showProgress(R.string.drateria_processing);
        onMain(mAuthenticationService.chooseAuthenticationMethod(mSession, challenge), task -> {
            // The server's updated session replaces the old one before the authenticators run.
            mSession = task.getResult();
            useChallenge(challenge);
        });
    }

    public void handleAuthenticatorResponse(AuthenticatorAssertionResponse response) {
        // Answers are kept in the order the methods ran. Each answer starts the next method.
        mResponses.add(response);
        nextMethod();
    }

    /**
     * The session is authorized as failed and the caller gets the authenticator's error; a key the
     * device invalidated for good (its biometrics changed) is error 1050, which the app's screens
     * answer with the method's revalidation.
     */
    public void handleAuthenticatorErrorResponse(AuthenticatorErrorResponse errorResponse) {
        DrateRiaAuthenticationErrorResponse error = new DrateRiaAuthenticationErrorResponse(
                errorResponse.isInvalidated() ? 1050 : errorResponse.getErrorCode(), errorResponse.getErrorMessage(), profileId());
        // Without a session only the caller hears of the error.
        if (mSession == null) {
            getView().completeAuthenticationWithError(error);
            return;
        }
        getView().showProgress(R.string.drateria_processing);
        // The caller gets the authenticator's error only after the server recorded the failure. If
        // authorize itself fails, onMain reports that error instead.
        onMain(mAuthenticationService.authorize(mSession, DrateRiaAuthenticationStatus.FAILED,
                Collections.<AuthenticatorSignature>emptyList(), null, null),
                task -> getView().completeAuthenticationWithError(error));
    }

    /**
     * A failed update ends the authentication when the server made it mandatory.
     */
    public void handleAuthenticatorUpdate(boolean success, DrateRiaErrorResponse errorResponse) {
        // Boolean.TRUE.equals makes a null mandatory flag count as optional.
        if (!success && Boolean.TRUE.equals(mCurrentEnrollment.isMandatory())) {
            // Without an error response the error code is -1 and there is no message.
            getView().completeAuthenticationWithError(errorResponse != null
                    ? new DrateRiaAuthenticationErrorResponse(errorResponse.getCode(), errorResponse.getDescription(), profileId())
                    : new DrateRiaAuthenticationErrorResponse(-1, null, profileId()));
            return;
        }
        // An optional update that failed moves on, just like one that succeeded.
        nextEnrollment();
    }

    /**
     * The user declined or left: the session is authorized as canceled.
     */
    public void cancelSession() {
        if (mSession == null) {
            getView().completeAuthentication(new DrateRiaAuthenticationResponse(AuthenticationStatus.CANCELED));
            return;
        }
        getView().showProgress(R.string.drateria_processing);
        onMain(mAuthenticationService.authorize(mSession, DrateRiaAuthenticationStatus.CANCELED,
                Collections.<AuthenticatorSignature>emptyList(), null, null),
                task -> getView().completeAuthentication(new DrateRiaAuthenticationResponse(AuthenticationStatus.CANCELED)));
    }

    /* ---------------------------------- private methods ----------------------------------- */

    /**
     * The profile's own authenticators, each a challenge of its own over the given data.
     */
    private void startLocal(String profileId, byte[] data, boolean assertionInProgress) {
        mIdentity = mAuthenticationService.getIdentity(profileId);
        List<AuthenticationChallenge> challenges = new ArrayList<>();
        // A missing profile, or one without key aliases, yields no challenges. chooseChallenge
        // then reports that there is no method.
        if (mIdentity != null && mIdentity.getAuthenticatorKeyAlias() != null) {
            List<String> names = new ArrayList<>(mIdentity.getAuthenticatorKeyAlias().keySet());
            // Sorting fixes the order of the names. After recreation, challenges.get(0) is
            // therefore the same authenticator that was open.
            Collections.sort(names, AuthenticationMethodFactory.AUTHENTICATION_METHOD_NAME_COMPARATOR);
            for (String name : names) {
                challenges.add(new AuthenticationChallenge(name, Collections.singletonList(
                        new AuthenticationMethodChallenge(name, data, 0, mIdentity.getAuthenticatorKeyAlias().get(name), 0, null))));
            }
        }
        // A resumed flow with no challenges falls through to chooseChallenge, which fails with the
        // no-method error.
        if (assertionInProgress && !challenges.isEmpty()) {
            mPendingMethods.addAll(challenges.get(0).getAuthenticationMethodChallenges());
            // The first method is dropped: it is the one already open, whose answer is awaited.
            mPendingMethods.poll();
            return;
        }
        chooseChallenge(challenges);
    }

    private void startSession(AuthenticatingSession session) {
        mSession = session;
        if (session.getIdentity() != null) {
            mIdentity = session.getIdentity();
        }
        // Updates are appended to the queue. A session with none goes straight to its challenges.
        mPendingEnrollments.addAll(session.getEnrollMethodChallenges());
        nextEnrollment();
    }

    private void nextEnrollment() {
        // poll returns null once the queue is empty, and that ends the updates.
        mCurrentEnrollment = mPendingEnrollments.poll();
        if (mCurrentEnrollment != null) {
            getView().updateAuthenticator(mCurrentEnrollment);
        } else {
            chooseChallenge(mSession.getAuthenticationChallenges());
        }
    }

    /**
     * One challenge (or one the server marks implicit) is taken as it is; several are the user's
     * choice.
     */
    private void chooseChallenge(List<AuthenticationChallenge> challenges) {
        // An empty list ends the flow with the no-method error.
        if (challenges.isEmpty()) {
            fail(new DrateRiaException(-1, getResourceString(R.string.drateria_authentication_no_method)));
            return;
        }
        // The first implicit challenge wins, even when the list holds several.
        for (AuthenticationChallenge challenge : challenges) {
            if (challenge.isImplicitOption()) {
                useChallenge(challenge);
                return;
            }
        }
        if (challenges.size() == 1) {
            useChallenge(challenges.get(0));
        } else {
            getView().showAuthenticationMethods(new ArrayList<>(challenges));
        }
    }

    /**
     * The transaction text, when the session has one, is confirmed before the authenticators run.
     */
    private void useChallenge(AuthenticationChallenge challenge) {
        // Clearing both lists discards whatever an earlier challenge or an AUTHENTICATING retry
        // left behind.
        mPendingMethods.clear();
        mPendingMethods.addAll(challenge.getAuthenticationMethodChallenges());
        mResponses.clear();
        // The code and offline flows have no session, and so no transaction text.
        String transactionText = mSession != null ? mSession.getTransactionText() : null;
        if (Strings.isEmpty(transactionText)) {
            nextMethod();
            return;
        }
        getView().showTransactionDialog(transactionText, new IAuthenticateBiometricsActionView.OnDialogListener() {
            @Override
            public void onAccepted(String selected) {
                nextMethod();
            }

            @Override
            public void onDeclined() {
                // Declining the transaction text cancels the whole session.
                cancelSession();
            }
        });
    }

    /**
     * The screen was recreated while an authenticator of the session's first challenge was open;
     * its answer comes next.
     */
    private void resumeAssertion() {
        // This mirrors startLocal: the first method of the first challenge is the open one, so it
        // is dropped. With no challenges nothing is queued, and the awaited answer completes the
        // flow at once.
        if (!mSession.getAuthenticationChallenges().isEmpty()) {
            mPendingMethods.addAll(mSession.getAuthenticationChallenges().get(0).getAuthenticationMethodChallenges());
            mPendingMethods.poll();
        }
    }

    private void nextMethod() {
        // An empty queue means every method has answered.
        AuthenticationMethodChallenge method = mPendingMethods.poll();
        if (method == null) {
            complete();
            return;
        }
        Bundle options;
        try {
            options = authenticatorOptions(method);
        } catch (JSONException e) {
            // An unreadable PIN configuration ends the flow.
            fail(e);
            return;
        }
        getView().authenticate(method.getId(), options);
    }

    /**
     * What the authenticator signs: the challenge (Base64, as the server sent it) with the EC key
     * the profile registered for it. The PIN authenticator takes its signing metadata directly and
     * its length and texts from the environment's PIN configuration; the core SDK's take theirs
     * under the authenticator's name. The security key (CERTIFICATE) signs the same text, with a
     * certificate of one of the issuers (Base64 certificates) of the method's configuration.
     */
    @SuppressWarnings("unchecked")
    private Bundle authenticatorOptions(AuthenticationMethodChallenge method) throws JSONException {
        // Without a profile or key aliases, the UUID is null.
        Map<String, String> keyAliases = mIdentity != null ? mIdentity.getAuthenticatorKeyAlias() : null;
        Bundle signingMetadata = new Bundle();
        signingMetadata.putString("com.drateria.sdk.UUID", keyAliases != null ? keyAliases.get(method.getId()) : null);
        signingMetadata.putString("com.drateria.sdk.TRANSACTION_TEXT",
                method.getChallenge() != null ? Base64.encodeToString(method.getChallenge(), Base64.NO_WRAP) : null);
        signingMetadata.putString("com.drateria.sdk.ALGORITHM", SIGNATURE_ALGORITHM);
        Bundle options = new Bundle();
        // Other authenticators get the metadata nested under their own id. The PIN authenticator
        // gets it at the top level.
        if (!PIN.equals(method.getId())) {
            Bundle transactionSigning = new Bundle();
            transactionSigning.putBundle(method.getId(), signingMetadata);
            options.putBundle("com.drateria.sdk.TX_SIGNING_METADATA", transactionSigning);
            if (CertificateAuthenticator.UID.equals(method.getId())) {
                // The security key signs the UTF-8 bytes of this Base64 text, not the raw
                // challenge bytes.
                String text = signingMetadata.getString("com.drateria.sdk.TRANSACTION_TEXT");
                options.putBundle(CertificateAuthenticator.KEY_EXTRA_REQUEST_OPTIONS, new CertificateAuthenticatorRequestOptions(
                        text != null ? text.getBytes(StandardCharsets.UTF_8) : null,
                        method.getConfiguration() != null ? (List<String>) method.getConfiguration().get("issuers") : null,
                        method.getTimeout()).toBundle());
            }
            return options;
        }
        options.putBundle("com.drateria.sdk.TX_SIGNING_METADATA", signingMetadata);
        Map<String, Object> methods = mEnvironmentStorage.getAuthenticationMethods();
        // Without a PIN entry in the environment, the PIN length and texts are left out of the
        // options.
        if (methods != null && methods.get(PIN) != null) {
            PinAuthenticatorConfig config = AuthenticationMethodFactory.parsePinAuthenticatorConfig(
                    new JSONObject(mGson.toJson(methods.get(PIN))));
            options.putInt("com.drateria.sdk.authenticator.pin.PIN_LENGTH", config.options.pinLength);
            options.putString("com.drateria.sdk.authenticator.pin.TITLE", config.authenticationUserInterfaceConfig.title);
            options.putString("com.drateria.sdk.authenticator.pin.DESCRIPTION", config.authenticationUserInterfaceConfig.description);
        }
        return options;
    }

    /**
     * Every authenticator answered: the session is authorized, or the code or passcode is made.
     */
    private void complete() {
        if (mSession != null) {
            // The last response that carries a PIN wins. The PIN stays null when no response has
            // one.
            String pin = null;
            for (AuthenticatorAssertionResponse response : mResponses) {
                if (response.getPinCode() != null) {
                    pin = response.getPinCode();
                }
            }
            getView().showProgress(R.string.drateria_processing);
            onMain(mAuthenticationService.authorize(mSession, DrateRiaAuthenticationStatus.AUTHENTICATED,
                    signatures(), pin, null), task -> completeSession(task.getResult()));
        } else if (mOfflineSession != null) {
            try {
                getView().completeAuthentication(new DrateRiaAuthenticationResponse(AuthenticationStatus.AUTHENTICATED, offlineOtp()));
            } catch (Exception e) {
                fail(e);
            }
        } else {
            // Context data is gathered first and stored with the signatures. Only the code's id
            // goes back to the caller.
            onMain(mContextDataService.getContextData(mContextDataService.getContextChallenges()), task -> {
                ContextData contextData = task.getResult();
                // mIdentity is non-null here, because startLocal builds challenges only for a
                // profile it found.
                AuthenticationCode code = new AuthenticationCode(DrateRiaAuthenticationStatus.AUTHENTICATED.name(),
                        mIdentity.getExternalId(), mExternalSessionId, signatures(), null,
                        contextData.getBehaviourData(), contextData.getDeviceContext());
                String codeId = mAuthenticationManager.putAuthenticationCode(mGson.toJson(code));
                getView().completeAuthentication(new DrateRiaAuthenticationResponse(AuthenticationStatus.AUTHENTICATED,
                        mExternalSessionId, codeId));
            });
        }
    }

    /**
     * A session the server still authenticates (e.g. another try) asks for a challenge again.
     */
    private void completeSession(AuthenticatingSession session) {
        mSession = session;
        // A missing status counts as FAILED.
        SessionStatus sessionStatus = session.getSessionStatus() != null ? session.getSessionStatus() : SessionStatus.FAILED;
        AuthenticationStatus status;
        switch (sessionStatus) {
            case AUTHENTICATING:
                // The server asks for another round. mResponses is reset once a challenge is used.
                chooseChallenge(session.getAuthenticationChallenges());
                return;
            case AUTHENTICATED:
            case COMPLETED:
                getView().completeAuthentication(new DrateRiaAuthenticationResponse(AuthenticationStatus.AUTHENTICATED,
                        session.getIdentityToken() != null ? session.getIdentityToken().getIdentityToken() : null,
                        null, null, null));
                return;
            case CANCELED:
            case TERMINATED:
                status = AuthenticationStatus.CANCELED;
                break;
            case TIMEOUT:
                status = AuthenticationStatus.TIMEOUT;
                break;
            default:
                status = AuthenticationStatus.FAILED;
                break;
        }
        getView().completeAuthentication(new DrateRiaAuthenticationResponse(status));
    }

    /**
     * Each authenticator's signature; a security key's carries the certificate it signed with as signer.
     */
    private List<AuthenticatorSignature> signatures() {
        List<AuthenticatorSignature> signatures = new ArrayList<>();
        for (AuthenticatorAssertionResponse response : mResponses) {
            signatures.add(new AuthenticatorSignature(response.getName(), response.getEncodedSignature(),
                    response.getAlgorithm() != null ? response.getAlgorithm() : SIGNATURE_ALGORITHM, response.getEncodedPublicKey()));
        }
        return signatures;
    }

    private byte[] offlineChallenge() {
        // The machine id and the salt are joined with no separator, e.g. "m1" and "s9" give
        // "m1s9". The same bytes are signed and also seed the TOTP.
        return (mOfflineSession.getMachineId() + mOfflineSession.getSalt()).getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The current passcode of the environment's TOTP rule, on the server's clock, seeded with the
     * machine id and the salt of the QR.
     */
    private String offlineOtp() throws Exception {
        TotpAuthenticatorConfig config = mEnvironmentStorage.getTotpAuthenticatorConfig();
        if (config == null) {
            throw new DrateRiaException(-1, getResourceString(R.string.drateria_authentication_no_otp));
        }
        OtpProvider otpProvider = new OtpProvider(
                new TotpClock(new SystemWallClock(), mEnvironmentStorage.getServerTimeOffset()),
                new TotpOptions(config.options.algorithm, config.options.validity, config.options.length));
        return otpProvider.computeCurrentToken(offlineChallenge());
    }

    /**
     * What the requester's device told the server, one row each.
     */
    private List<AuthenticationContextItem> contextItems(DeviceContext context) {
        List<AuthenticationContextItem> items = new ArrayList<>();
        if (context != null) {
            // Empty values are skipped, so the dialog lists only what the server sent.
            addContextItem(items, R.string.drateria_authentication_context_browser, join(context.userAgentName, context.userAgentVersion));
            addContextItem(items, R.string.drateria_authentication_context_os, join(context.osName, context.osVersion));
            addContextItem(items, R.string.drateria_authentication_context_ip, context.ip);
            if (context.location != null) {
                addContextItem(items, R.string.drateria_authentication_context_location, join(context.location.city, context.location.countryCode));
            }
        }
        return items;
    }

    private void addContextItem(List<AuthenticationContextItem> items, int titleId, String value) {
        if (!Strings.isEmpty(value)) {
            items.add(new AuthenticationContextItem(getResourceString(titleId), value));
        }
    }

    /**
     * Where the request came from, with coordinates looked up from its city and country when the
     * server sent none.
     */
    private VeridiumBopsLocation exploiterLocation(DeviceContext context) {
        VeridiumBopsLocation location = context != null ? context.location : null;
        // No location, or one that already has coordinates, is returned as it is.
        if (location == null || location.coordinates != null) {
            return location;
        }
        // The lookup text is the city and the country code, e.g. "Paris FR". A failed lookup keeps
        // the location without coordinates.
        VeridiumBopsLocation.LatLng coordinates = mLocationManager.getLocationFromAddress(join(location.city, location.countryCode));
        return coordinates == null ? location : new VeridiumBopsLocation(coordinates, location.countryCode,
                location.district, location.city, location.street, location.streetNumber, location.accuracy);
    }

    private static String join(String first, String second) {
        // e.g. ("Chrome", "120") gives "Chrome 120" and (null, "x") gives "x". When both are
        // empty, second is returned as it is, which may be null or "".
        if (Strings.isEmpty(first)) {
            return second;
        }
        return Strings.isEmpty(second) ? first : first + " " + second;
    }

    private String profileId() {
        // The profile in use takes precedence over the one given at construction.
        return mIdentity != null ? mIdentity.getId() : mProfileId;
    }

    /**
     * Runs the step on the main thread once the task succeeded, while the screen is still there;
     * a failure ends the authentication with its localized error.
     */
    private <T> void onMain(Task<T> task, Step<T> step) {
        // The continuation runs for both outcomes, so both success and failure end up here.
        task.continueWith(done -> {
            // A detached screen drops the result, and nothing is reported.
            if (getView() == null) {
                return null;
            }
            getView().hideProgress();
            if (done.isSuccessful()) {
                step.run(done);
            } else {
                fail(done.getException());
            }
            return null;
        }, Task.MAIN_THREAD_EXECUTOR);
    }

    private void fail(Exception error) {
        // Progress is hidden here as well, because fail is also reached without going through
        // onMain.
        getView().hideProgress();
        getView().completeAuthenticationWithError(DrateRiaAuthenticationErrorResponse.from(
                mLocalizedErrorAdapter.getLocalizedException(error), profileId()));
    }

    private interface Step<T> {
        void run(Task<T> task);
    }

    /**
     * One row of the context dialog: what it is and its value.
     */
    public static class AuthenticationContextItem {

        private final String mTitle;
        private final String mValue;

        public AuthenticationContextItem(String title, String value) {
            mTitle = title;
            mValue = value;
        }

        public String getTitle() {
            return mTitle;
        }

        public String getValue() {
            return mValue;
        }
    }
}
