package com.drateria.sdk.client.api;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.drateria.sdk.client.IDrateRiaEndpointConfiguration;
import com.drateria.sdk.client.IVeridiumIDSDKModel;
import com.drateria.sdk.client.IDrateRiaTransport;
import com.drateria.sdk.client.api.model.DrateRiaClientSession;
import com.drateria.sdk.client.api.model.domain.client.DeviceInformation;
import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatingDevice;
import com.drateria.sdk.client.api.model.domain.client.authentication.AuthenticatorSignature;
import com.drateria.sdk.client.api.model.domain.client.authentication.VeridiumBopsLocation;
import com.drateria.sdk.client.api.model.domain.client.registration.AuthenticatorKey;
import com.drateria.sdk.client.api.model.domain.client.registration.GetEnrollmentStatusRequest;
import com.drateria.sdk.client.api.model.domain.client.registration.GetEnrollmentStatusResponse;
import com.drateria.sdk.client.api.model.domain.client.registration.PackedBiometric;
import com.drateria.sdk.client.api.model.domain.client.registration.ProfileInformation;
import com.drateria.sdk.client.api.model.domain.client.registration.RegisteringDevice;
import com.drateria.sdk.client.api.model.domain.server.DrateRiaAuthenticationStatus;
import com.drateria.sdk.client.api.model.domain.server.biometrics.DrateRiaBiometricStatus;
import com.drateria.sdk.client.api.request.AckAuthenticationMethodParamsRequest;
import com.drateria.sdk.client.api.request.AuthenticationStartRequest;
import com.drateria.sdk.client.api.request.DeleteProfileRequest;
import com.drateria.sdk.client.api.request.GetBiometricsRequest;
import com.drateria.sdk.client.api.request.GetLicenseRequest;
import com.drateria.sdk.client.api.request.GetNotificationsRecoveryModeRequest;
import com.drateria.sdk.client.api.request.GetNotificationsRequest;
import com.drateria.sdk.client.api.request.GetPairingInfoRequest;
import com.drateria.sdk.client.api.request.GetPairingQRRequest;
import com.drateria.sdk.client.api.request.GetProfilesRequest;
import com.drateria.sdk.client.api.request.GetServerInfoRequest;
import com.drateria.sdk.client.api.request.GetTranslationsRequest;
import com.drateria.sdk.client.api.request.GetUpdatesRequest;
import com.drateria.sdk.client.api.request.MatchRequest;
import com.drateria.sdk.client.api.request.ReenrollAuthenticationMethodRequest;
import com.drateria.sdk.client.api.request.RegisterAccountRequest;
import com.drateria.sdk.client.api.request.RegisterAuthenticatorDeviceRequest;
import com.drateria.sdk.client.api.request.RegisterProfileRequest;
import com.drateria.sdk.client.api.request.RegisterPushRegistrationIdRequest;
import com.drateria.sdk.client.api.request.RegisterPushServiceIdRecoveryModeRequest;
import com.drateria.sdk.client.api.request.RemoveAccountRequest;
import com.drateria.sdk.client.api.request.RenewClientCertRecoveryModeRequest;
import com.drateria.sdk.client.api.request.RenewClientCertificateRequest;
import com.drateria.sdk.client.api.request.RequestAuthenticationRequest;
import com.drateria.sdk.client.api.request.RestartEnrollmentStepRequest;
import com.drateria.sdk.client.api.request.SetAuthenticationMethodRequest;
import com.drateria.sdk.client.api.request.SetBiometricsRequest;
import com.drateria.sdk.client.api.request.SkipSetAuthenticationMethodRequest;
import com.drateria.sdk.client.api.request.TestRequest;
import com.drateria.sdk.client.api.request.UnlockClientRequest;
import com.drateria.sdk.client.api.request.UpdateDeviceRequest;
import com.drateria.sdk.client.api.request.UpdateProfileRequest;
import com.drateria.sdk.client.api.request.DrateRiaRequest;
import com.drateria.sdk.client.api.request.ad.AdvanceEnrollmentRequest;
import com.drateria.sdk.client.api.request.ad.GetSecretsRequest;
import com.drateria.sdk.client.api.request.discovery.GetMembersRequest;
import com.drateria.sdk.client.api.request.session.AuthorizeSessionRequest;
import com.drateria.sdk.client.api.request.session.BindSessionRequest;
import com.drateria.sdk.client.api.request.session.ChooseAuthenticationRequest;
import com.drateria.sdk.client.api.request.session.GetSessionRequest;
import com.drateria.sdk.client.api.request.session.GetSessionStatusAsyncRequest;
import com.drateria.sdk.client.api.request.session.GetSessionStatusRequest;
import com.drateria.sdk.client.api.request.session.RemoveDeviceRequest;
import com.drateria.sdk.client.api.request.uba.BehaviourData;
import com.drateria.sdk.client.api.response.AckAuthenticationMethodParamsResponse;
import com.drateria.sdk.client.api.response.AuthenticationStartResponse;
import com.drateria.sdk.client.api.response.DeleteProfileResponse;
import com.drateria.sdk.client.api.response.DeviceContext;
import com.drateria.sdk.client.api.response.GetBiometricsResponse;
import com.drateria.sdk.client.api.response.GetLicenseResponse;
import com.drateria.sdk.client.api.response.GetNotificationsRecoveryModeResponse;
import com.drateria.sdk.client.api.response.GetNotificationsResponse;
import com.drateria.sdk.client.api.response.GetPairingInfoResponse;
import com.drateria.sdk.client.api.response.GetPairingQRResponse;
import com.drateria.sdk.client.api.response.GetProfilesResponse;
import com.drateria.sdk.client.api.response.GetServerInfoResponse;
import com.drateria.sdk.client.api.response.GetTranslationsResponse;
import com.drateria.sdk.client.api.response.GetUpdatesResponse;
import com.drateria.sdk.client.api.response.MatchResponse;
import com.drateria.sdk.client.api.response.ReenrollAuthenticationMethodResponse;
import com.drateria.sdk.client.api.response.RegisterAccountResponse;
import com.drateria.sdk.client.api.response.RegisterAuthenticatorDeviceResponse;
import com.drateria.sdk.client.api.response.RegisterProfileResponse;
import com.drateria.sdk.client.api.response.RegisterPushRegistrationIdResponse;
import com.drateria.sdk.client.api.response.RegisterPushServiceIdRecoveryModeResponse;
import com.drateria.sdk.client.api.response.RemoveAccountResponse;
import com.drateria.sdk.client.api.response.RemoveDeviceResponse;
import com.drateria.sdk.client.api.response.RenewClientCertRecoveryModeResponse;
import com.drateria.sdk.client.api.response.RenewClientCertificateResponse;
import com.drateria.sdk.client.api.response.RequestAuthenticationResponse;
import com.drateria.sdk.client.api.response.RestartEnrollmentStepResponse;
import com.drateria.sdk.client.api.response.SetAuthenticationMethodResponse;
import com.drateria.sdk.client.api.response.SetBiometricsResponse;
import com.drateria.sdk.client.api.response.SkipSetAuthenticationMethodResponse;
import com.drateria.sdk.client.api.response.TestResponse;
import com.drateria.sdk.client.api.response.UnlockClientResponse;
import com.drateria.sdk.client.api.response.UpdateDeviceResponse;
import com.drateria.sdk.client.api.response.UpdateProfileResponse;
import com.drateria.sdk.client.api.response.DrateRiaResponse;
import com.drateria.sdk.client.api.response.ad.AdvanceEnrollmentResponse;
import com.drateria.sdk.client.api.response.ad.GetSecretsResponse;
import com.drateria.sdk.client.api.response.discovery.GetMembersResponse;
import com.drateria.sdk.client.api.response.session.AuthorizeSessionResponse;
import com.drateria.sdk.client.api.response.session.BindSessionResponse;
import com.drateria.sdk.client.api.response.session.ChooseAuthenticationResponse;
import com.drateria.sdk.client.api.response.session.GetSessionResponse;
import com.drateria.sdk.client.api.response.session.GetSessionStatusAsyncResponse;
import com.drateria.sdk.client.api.response.session.GetSessionStatusResponse;
import com.drateria.sdk.client.business.RequestJob;
import com.drateria.sdk.client.handlers.BindSessionHandler;
import com.drateria.sdk.client.handlers.DrateRiaHandler;
import com.drateria.sdk.client.handlers.account.registration.RegisterAccountHandler;
import com.drateria.sdk.client.handlers.device.RegisterAuthenticatorDeviceHandler;
import com.drateria.sdk.client.handlers.device.unlock.UnlockClientHandler;
import com.drateria.sdk.client.handlers.revalidate.ClientCertificateRecoveryModeHandler;
import com.drateria.sdk.client.handlers.revalidate.RenewClientCertificateHandler;
import com.drateria.sdk.client.handlers.revalidate.RenewClientCertificateRecoveryModeHandler;
import com.drateria.sdk.client.listeners.IDrateRiaListener;
import com.drateria.sdk.client.listeners.IDrateRiaStatusListener;
import com.drateria.sdk.client.util.SSLHelper;
import com.drateria.sdk.core.internal.util.ThreadFactoryBuilder;
import com.drateria.sdk.log.Timber;
import com.drateria.sdk.model.domain.PackagingFormat;

import java.security.KeyStore;
import java.security.cert.CertificateExpiredException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class DrateRiaClient {

    private static final String LOG_TAG = "com.drateria.sdk.client.api.DrateRiaClient";

    private final Gson mGson;
    private final IDrateRiaTransport mRecoveryModeTransport;
    private final IDrateRiaTransport mTransport;
    private final Executor mConnectionRecoveryExecutor;
    private final IVeridiumIDSDKModel vidModel;
    private ReadWriteLock mConnectionRecoveryLock = new ReentrantReadWriteLock();
    private AtomicBoolean mIsConnectionRecovering = new AtomicBoolean(false);
    private IDrateRiaEndpointConfiguration defaultSslConfig;
    private IDrateRiaStatusListener statusListener;
    private DrateRiaClientSession session;
    protected final ExecutorService executorService;
    private volatile AtomicBoolean mIsLocked;
    private boolean mIsClientCertificateExpired;

    /**
     * The model must provide two transports and a default config; otherwise construction fails.
     * The client starts locked on the default certificate, which resetCertificates applies to both
     * transports.
     */
    public DrateRiaClient(IVeridiumIDSDKModel model, IDrateRiaStatusListener statusListener) {
        if (model == null) {
            throw new IllegalArgumentException("model is null");
        }
        vidModel = model;
        // Two separate transports are created so the recovery transport can keep the default
        // certificate while the main one is switched to the device certificate.
        mTransport = model.createTransport();
        mRecoveryModeTransport = model.createTransport();
        if (mTransport == null || mRecoveryModeTransport == null) {
            throw new IllegalStateException("Failed to create transport");
        }
        defaultSslConfig = model.getConfig();
        if (defaultSslConfig == null) {
            throw new IllegalStateException("Default ssl config is null");
        }
        this.statusListener = statusListener;
        this.session = new DrateRiaClientSession(this);
        this.executorService = createExecutorService();
        mGson = createGson();
        mIsLocked = new AtomicBoolean(true);
        // A single thread makes recovery start, the GET_LICENSE dispatch during recovery and
        // recovery completion run strictly in submission order.
        mConnectionRecoveryExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("vid-recovering-dispatcher").build());
        resetCertificates();
    }

    private Gson createGson() {
        GsonBuilder builder = new GsonBuilder();
        return builder.create();
    }

    private RegisteringDevice createRegisteringDevice(String[] biometricsCapabilities,
                                                      String pushRegId,
                                                      String appVersion,
                                                      String sdkVersion,
                                                      String integrityToken) {
        RegisteringDevice registeringDevice = new RegisteringDevice();
        registeringDevice.biometricsCapabilities = biometricsCapabilities;
        registeringDevice.pushRegId = pushRegId;
        registeringDevice.appVersion = appVersion;
        registeringDevice.sdkVersion = sdkVersion;
        registeringDevice.integrityToken = integrityToken;
        return registeringDevice;
    }

    /**
     * Overwrites the status of every supplied biometric method in place with the overall result,
     * so each method is true only when the result is AUTHENTICATED. The caller's array is mutated,
     * and a null array throws NullPointerException.
     */
    private AuthorizeSessionRequest getAuthorizeSessionRequest(String authenticationMode, String sessionId, DrateRiaBiometricStatus[] biometricMethods,
                                                               DrateRiaAuthenticationStatus result, VeridiumBopsLocation location, DeviceContext context, VeridiumIDAPIMethod method) {
        boolean isAuthenticated = result == DrateRiaAuthenticationStatus.AUTHENTICATED;
        for (DrateRiaBiometricStatus bioMethod : biometricMethods) {
            bioMethod.status = isAuthenticated;
        }

        AuthorizeSessionRequest authorizeSessionRequest;
        if (method != null) {
            authorizeSessionRequest = new AuthorizeSessionRequest(method);
        } else {
            authorizeSessionRequest = new AuthorizeSessionRequest();
        }

        authorizeSessionRequest.biometricMethods = biometricMethods;
        authorizeSessionRequest.authenticationMode = authenticationMode;
        authorizeSessionRequest.sessionId = sessionId;
        authorizeSessionRequest.result = result;
        authorizeSessionRequest.location = location;
        // A fresh empty AuthenticatingDevice is always attached; nothing from the caller fills it.
        authorizeSessionRequest.authenticatingDevice = new AuthenticatingDevice();
        authorizeSessionRequest.context = context;
        return authorizeSessionRequest;
    }

    /**
     * Puts the default certificate and pins back on both transports and returns the client to the
     * locked state. Any failure here becomes an Error, because the client has no usable connection
     * without the default certificate.
     */
    private void resetCertificates() {
        try {
            Timber.i("Connection SSL reset to default certificate and serverCertHashes=%s"
                    , defaultSslConfig.getServerPublicKeySHA1() != null
                    ? Arrays.asList(defaultSslConfig.getServerPublicKeySHA1()) : null
            );
            mTransport.setClientAuthCertificate(defaultSslConfig.getDefaultCertificate(),
                    defaultSslConfig.getDefaultCertificatePass(),
                    defaultSslConfig.getServerPublicKeySHA1());
            mRecoveryModeTransport.setClientAuthCertificate(defaultSslConfig.getDefaultCertificate(),
                    defaultSslConfig.getDefaultCertificatePass(),
                    defaultSslConfig.getServerPublicKeySHA1());
            // The default certificate is treated as not expired; the expiry flag is only
            // re-evaluated by unlockSSL.
            mIsClientCertificateExpired = false;
            setLocked(true);
        } catch (Exception e) {
            throw new Error("Default certificate cannot be used.", e);
        }
    }

    /**
     * Returns the requested state (true for locked), whether or not it changed.
     */
    private boolean setLocked(boolean locked) {
        this.mIsLocked.compareAndSet(!locked, locked);
        Timber.i("Locked state changed: %s", locked);
        return locked;
    }

    //-------------------- PUBLIC APIS --------------------------\\

    /**
     * Authentication required step in authentication flows. If a method needs to stop the
     * authentication flow and ask something from the end user.
     * If there is a certain response case in a request to any VID method which states that the
     * response's advised next step is AUTHENTICATION_METHOD_PARAMS_REQUIRED, then use the
     * parameters passed with properties in this particular response to display a corresponding UI
     * to ask for the requesting parameter values from the end user.
     *
     * @param authenticationMethodParameter The name of the stopped requesting authentication
     *                                      method parameters that has asked for confirmation now.
     * @param listener                      The callback receiving the information sent by the
     *                                      server in response of the authentication request.
     */
    public void ackAuthenticationMethodParams(String authenticationMethodParameter,
                                              IDrateRiaListener<AckAuthenticationMethodParamsRequest,
                                                      AckAuthenticationMethodParamsResponse> listener) {
        AckAuthenticationMethodParamsRequest request = new AckAuthenticationMethodParamsRequest();
        request.setName(authenticationMethodParameter);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Starts a new generic authentication flow for an existing user using the selected
     * authentication method.
     * The selected authentication method has to be supported by the DrateRia Server and the SDK,
     * allowed for the account, and the selected profile.
     *
     * @param memberExternalId   The unique ID of the member/user sent by the client application
     * @param authenticationMode The EXT_ID of the authentication method
     * @param profileExternalId  The profile configured in the DrateRia server that is used for
     *                           this authentication request
     * @param extraValues        Miscellaneous data payload configured in the definition on server
     * @param listener           The callback receiving the information sent by the server in
     *                           response of the authentication request
     */
    public void authenticationRequest(String memberExternalId,
                                      String authenticationMode,
                                      String profileExternalId,
                                      Map<String, Object> extraValues,
                                      IDrateRiaListener<RequestAuthenticationRequest,
                                              RequestAuthenticationResponse> listener) {
        RequestAuthenticationRequest request = new RequestAuthenticationRequest();
        request.setMemberExternalId(memberExternalId);
        request.setAuthenticationMode(authenticationMode);
        request.setProfileExternalId(profileExternalId);
        request.setExtraValues(extraValues);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Starts a new generic authentication flow for an existing user using the selected
     * authentication method.
     * The selected authentication method has to be supported by the DrateRia Server and the SDK,
     * allowed for the account, and the selected profile.
     *
     * @param memberExternalId   The unique ID of the member/user sent by the client application
     * @param authenticationMode The EXT_ID of the authentication method
     * @param profileExternalId  The profile configured in the DrateRia server that is used for
     *                           this authentication request
     * @param extraValues        Miscellaneous data payload configured in the definition on server
     * @param authenticatorContext  The context of the authenticating device
     * @param listener           The callback receiving the information sent by the server in
     *                           response of the authentication request
     */
    public void authenticationStart(String memberExternalId,
                                    String authenticationMode,
                                    String profileExternalId,
                                    Map<String, Object> extraValues,
                                    DeviceContext authenticatorContext,
                                    IDrateRiaListener<AuthenticationStartRequest,
                                            AuthenticationStartResponse> listener) {
        AuthenticationStartRequest request = new AuthenticationStartRequest();
        request.setMemberExternalId(memberExternalId);
        request.setAuthenticationMode(authenticationMode);
        request.setProfileExternalId(profileExternalId);
        request.setExtraValues(extraValues);
        request.setAuthenticatorContext(authenticatorContext);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Method used on the client side to authorize a session created using the requestAuthentication
     * method. This method can be used only after the session has been bound to a profile using the
     * bindSession method.
     *
     * @param authenticationMode The associated authentication mode of the authentication method
     * @param sessionId The unique sessionID bound to a profile created using the requestAuthentication method.
     * @param biometricMethods List of biometric methods used in the liveness verification against
     *                         the server.
     * @param signatures The PKI signature details of the authentication
     * @param pin PIN for PKIAuthenticationMethod
     * @param result Result of authentication request.
     * @param location The GPS location of the authenticating device.
     * @param authenticatorsKeys The public keys of the authenticators
     * @param behaviourData Stores the UBA behaviour data collected by the client.
     * @param authenticatorContext  The context of the authenticating device
     * @param listener The callback where the result server is going to be called with the
     *                 information about the authentication request or an error.
     */
    public void authorizeSession(String authenticationMode,
                                 String sessionId,
                                 DrateRiaBiometricStatus[] biometricMethods,
                                 List<AuthenticatorSignature> signatures,
                                 String pin,
                                 DrateRiaAuthenticationStatus result,
                                 VeridiumBopsLocation location,
                                 List<AuthenticatorKey> authenticatorsKeys,
                                 BehaviourData behaviourData,
                                 DeviceContext authenticatorContext,
                                 IDrateRiaListener<AuthorizeSessionRequest, AuthorizeSessionResponse> listener) {
        AuthorizeSessionRequest request = getAuthorizeSessionRequest(authenticationMode, sessionId, biometricMethods, result,
                location, authenticatorContext, null);

        request.pin = pin;
        request.behaviourData = behaviourData;
        // An empty key list is sent as null, the same as no list.
        request.authenticatorsKeys =
                authenticatorsKeys != null && !authenticatorsKeys.isEmpty()
                        ? authenticatorsKeys : null;
        // A null signature list stays null, while an empty list becomes an empty array, so the two
        // are distinguishable on the wire.
        request.signatures = signatures != null
                ? signatures.toArray(new AuthenticatorSignature[0]) : null;
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Method used to bind a session to a profile specified by the application.
     *
     * @param sessionAliasType The type of the session alias.
     * @param sessionAlias The alias value that needs to be sent over from the client application.
     * @param profileId The profile ID which belongs to the specified sessionAliasType account type.
     * @param extraValues Miscellaneous data field to send extra values to the server-side
     *                    logic as these data can be configured in the server-side definition.
     * @param authenticatorContext  The context of the authenticating device
     * @param userPresence Describe the user presence before authentication
     * @param listener The callback where the result is going to be called with the information
     *                 needed to start the authentication (e.g. biometrics matching).
     */
    public void bindSession(String sessionAliasType,
                            String sessionAlias,
                            String profileId,
                            String extraValues,
                            DeviceContext authenticatorContext,
                            String userPresence,
                            IDrateRiaListener<BindSessionRequest, BindSessionResponse> listener) {
        BindSessionRequest request = new BindSessionRequest();
        request.setSessionAliasType(sessionAliasType);
        request.setSessionAlias(sessionAlias);
        request.setProfileId(profileId);
        request.setExtraValues(extraValues);
        request.setAuthenticatorContext(authenticatorContext);
        request.setUserPresence(userPresence);
        submit(request, new BindSessionHandler(listener));
    }

    /**
     * Delete an additional profile data from server.
     *
     * @param id The API name of the multi-valued field in which the profile credential is specified,
     *           and by which the account will be able to log in - examples: phone, email.
     *           The name of the field comes from the DrateRia server definitions.
     * @param value The value of the multi-valued field selected by the id parameter - examples: + 1(555)1234567, john.doe@example.com.
     * @param listener The callback receiving the information sent by the server for deleting the profile data.
     */
    public void deleteProfile(String id,
                              String value,
                              IDrateRiaListener<DeleteProfileRequest, DeleteProfileResponse> listener) {
        DeleteProfileRequest request = new DeleteProfileRequest();
        request.setId(id);
        request.setLoginData(value);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * The GetBiometrics method is similar to the GetSecrets method, but it is client-specific.
     * This call fetches only the secrets that match a list of tags sent in the request.
     */
    public void getBiometrics(String[] pairTags, IDrateRiaListener<GetBiometricsRequest, GetBiometricsResponse> listener) {
        GetBiometricsRequest request = new GetBiometricsRequest();
        request.setPairTags(pairTags);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Fetches all the newest licenses after a specific date.
     *
     * @param lastUpdateLicenses The date the client license was updated from. All updates from
     *                           this date will be sent.
     * @param listener The callback receiving the information sent by the server in response of
     *                 the request
     */
    public void getLicense(long lastUpdateLicenses,
                           IDrateRiaListener<GetLicenseRequest, GetLicenseResponse> listener) {
        GetLicenseRequest request = new GetLicenseRequest();
        request.setLastUpdateLicenses(lastUpdateLicenses);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Fetches the pairing information from the server
     *
     * @param token The pairing token.
     * @param listener The callback receiving the information from the server
     */
    public void getPairingInfo(String token,
                               IDrateRiaListener<GetPairingInfoRequest, GetPairingInfoResponse> listener) {
        GetPairingInfoRequest request = new GetPairingInfoRequest();
        request.setToken(token);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Retrieves a pairing QR code from the server.
     * @param memberDefinitionExtId  The member definition external id
     * @param listener The callback receiving the information sent by the server in response of
     *                 the getQR request
     */
    public void getPairingQR(String memberDefinitionExtId,
                             IDrateRiaListener<GetPairingQRRequest, GetPairingQRResponse> listener) {
        GetPairingQRRequest request = new GetPairingQRRequest();
        request.setMemberDefinitionExtId(memberDefinitionExtId);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Fetches all the newest profiles after a specific date
     *
     * @param lastUpdateMemberProfiles The date the member profiles were updated from. All updates
     *                                 from this date will be sent
     * @param listener The callback receiving the information sent by the server in response of the
     *                 request
     */
    public void getProfiles(String lastUpdateMemberProfiles,
                            IDrateRiaListener<GetProfilesRequest, GetProfilesResponse> listener) {
        GetProfilesRequest request = new GetProfilesRequest();
        request.setLastUpdateMemberProfiles(lastUpdateMemberProfiles);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Fetches the secrets updated after a specific date
     *
     * @param lastUpdateSecrets The date the client secrets were updated from. All updates from this
     *                          date will be sent
     * @param listener The callback receiving the information sent by the server in response of
     *                 the request
     */
    public void getSecrets(String lastUpdateSecrets,
                           IDrateRiaListener<GetSecretsRequest, GetSecretsResponse> listener) {
        GetSecretsRequest request = new GetSecretsRequest();
        request.setLastUpdateSecrets(lastUpdateSecrets);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Returns the information related to a session.
     *
     * @param sessionId The unique sessionID linked to the session we want to get its information
     *                  about.
     * @param listener The callback where the result is going to be called with the information about
     *                 the session.
     */
    public void getSession(String sessionId,
                           IDrateRiaListener<GetSessionRequest, GetSessionResponse> listener) {
        GetSessionRequest request = new GetSessionRequest();
        request.setSessionId(sessionId);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Gets the status of an authentication session.
     *
     * @param sessionId The unique sessionID linked to the session we want to get its information
     *                  about.
     * @param listener The callback where the result is going to be called with the status of the
     *                 session.
     */
    public void getSessionStatus(String sessionId,
                                 IDrateRiaListener<GetSessionStatusRequest, GetSessionStatusResponse> listener) {
        GetSessionStatusRequest request = new GetSessionStatusRequest();
        request.setSessionId(sessionId);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Gets the status of an authentication session asynchronously.
     *
     * @param sessionId The unique sessionID linked to the session we want to get its information
     *                  about.
     * @param listener The callback where the result is going to be called with the status of the
     *                 session.
     */
    public void getSessionStatusAsync(String sessionId,
                                 IDrateRiaListener<GetSessionStatusAsyncRequest, GetSessionStatusAsyncResponse> listener) {
        GetSessionStatusAsyncRequest request = new GetSessionStatusAsyncRequest();
        request.setSessionId(sessionId);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Fetches all types of changes (member definitions, profiles, settings) that might have occurred on the server
     * since the given dates.
     *
     * @param deviceInformation If the device has already registered one of its accounts under a
     *                          profile, then this could be sent over to update its internal data.
     * @param lastUpdateMemberDefinitions The date the member definitions were updated from. All
     *                                    updates from this date will be sent.
     * @param lastUpdateMemberProfiles The date the member profiles were updated from. All updates
     *                                 from this date will be sent.
     * @param lastUpdateSettings The date the settings were updated from. All updates from this
     *                           date will be sent.
     * @param listener The callback receiving the information sent by the server in response of the
     *                 request
     */
    public void getUpdates(DeviceInformation deviceInformation,
                           String lastUpdateMemberDefinitions,
                           String lastUpdateMemberProfiles,
                           String lastUpdateSettings,
                           IDrateRiaListener<GetUpdatesRequest, GetUpdatesResponse> listener) {
        GetUpdatesRequest request = new GetUpdatesRequest();
        request.setDeviceInformation(deviceInformation);
        request.setLastUpdateMemberDefinitions(lastUpdateMemberDefinitions);
        request.setLastUpdateMemberProfiles(lastUpdateMemberProfiles);
        request.setLastUpdateSettings(lastUpdateSettings);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Clears SDK data and resets the certificate to default.
     */
    public void hardReset() {
        // Model data is cleared first, then both transports return to the default certificate and
        // the client locks again.
        getModel().hardReset();
        resetCertificates();
    }

    /**
     * Sends a biometric sample to be matched on the server for the given session.
     *
     * @param sessionId Related session
     * @param type The biometric type of the sample
     * @param format The format of the packed data
     * @param biometricData A packaged biometric data sample, where the format can be determined by
     *                      the format parameter
     * @param clientSharedData Miscellaneous data returned by the client
     * @param listener The callback receiving the information sent by the server in response of
     *                 the request
     */
    public void match(String sessionId,
                      String type,
                      PackagingFormat format,
                      String biometricData,
                      String clientSharedData,
                      IDrateRiaListener<MatchRequest, MatchResponse> listener) {
        MatchRequest request = new MatchRequest();
        request.setSessionId(sessionId);
        request.setBiometricType(type);
        request.setBiometricFormat(format);
        request.setBiometricData(biometricData);
        request.setClientSharedData(clientSharedData);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Creates a new account
     *
     * @param profileInformation The collected profile credential or profile credentials, by which
     *                           the account will be generated.
     * @param pushRegId The push registration ID
     * @param biometricsCapabilities The biometric capabilities of the device
     * @param appVersion The version of the application
     * @param sdkVersion The version of the sdk
     * @param integrityToken The integrity token of the application
     * @param listener The callback receiving the information sent by the server in response of
     *                 the account registration request
     */
    public void registerAccount(ProfileInformation profileInformation,
                                String pushRegId,
                                String[] biometricsCapabilities,
                                String appVersion,
                                String sdkVersion,
                                String integrityToken,
                                IDrateRiaListener<RegisterAccountRequest, RegisterAccountResponse> listener) {
        // Both registerAccount overloads end in the same request. This one first builds the
        // registering device from the loose fields.
        RegisteringDevice registeringDevice = createRegisteringDevice(biometricsCapabilities, pushRegId, appVersion, sdkVersion, integrityToken);
        registerAccount(profileInformation, registeringDevice, listener);
    }

    public void registerProfile(ProfileInformation profileInformation,
                                IDrateRiaListener<RegisterProfileRequest, RegisterProfileResponse> listener) {
        RegisterProfileRequest request = new RegisterProfileRequest();
        request.setProfileInformation(profileInformation);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Sends the push registration ID to VID using the recovery mode connection.
     *
     * @param registerPushReq The request containing the push registration's ID
     * @param listener The callback receiving the information sent by the server
     */
    public void registerPushNotificationRegistrationId(RegisterPushServiceIdRecoveryModeRequest registerPushReq,
                                                          IDrateRiaListener<RegisterPushServiceIdRecoveryModeRequest, RegisterPushServiceIdRecoveryModeResponse> listener) {
        // Uses the recovery-mode handler. Its path matches a recovery-mode API, so submit routes
        // it over the recovery transport.
        submit(registerPushReq, new ClientCertificateRecoveryModeHandler<>(listener));
    }

    public void renewClientCertRecoveryMode(String command,
                                            IDrateRiaListener<RenewClientCertRecoveryModeRequest, RenewClientCertRecoveryModeResponse> listener) {
        RenewClientCertRecoveryModeRequest request = new RenewClientCertRecoveryModeRequest(command);
        // This path is one of the recovery-mode paths, so the renewal goes over the transport that
        // still holds the default certificate.
        submit(request, new RenewClientCertificateRecoveryModeHandler(listener));
    }

    /**
     * Sets default client authentication certificate used for SSL connection.
     * @param certificate base64 encoded p12 certificate
     * @param certificatePass pass for p12 certificate
     * @param serverCertHashes array of hashes for server certificate
     */
    public void setDefaultCertificate(String certificate,
                                      String certificatePass,
                                      String ... serverCertHashes) {
        // Keeps the current endpoint URL and replaces the default certificate, password and pins.
        defaultSslConfig = new IDrateRiaEndpointConfiguration(defaultSslConfig.getURL(), certificate, certificatePass, serverCertHashes);
        // When locked, both transports switch to the new default at once. When unlocked, the
        // device certificate stays on the main transport and only its pins are updated; the
        // recovery transport keeps the old default and pins until the next reset.
        if (isLocked()) {
            resetCertificates();
        } else {
            setServerCertPins(serverCertHashes);
        }
    }

    /**
     * Sets server certificate pinning serverCertHashes
     * @param serverCertHashes SHA1 serverCertHashes of public cert
     */
    public boolean setServerCertPins(String ... serverCertHashes) {
        // Updates pins on the main transport only. A failure is logged and returned as false
        // rather than thrown.
        try {
            mTransport.setServerCertPins(serverCertHashes);
            Timber.i("Update SSL certificate pinning validation serverCertHashes=%s"
                    , serverCertHashes != null ? Arrays.asList(serverCertHashes) : null);
            return true;
        } catch (Exception e) {
            Timber.e(e, "Cannot update SSL certificate pinning serverCertHashes=%s"
                    , serverCertHashes != null ? Arrays.asList(serverCertHashes) : null);
            return false;
        }
    }

    /**
     * Every public call funnels through here. Null request or handler is rejected synchronously
     * with IllegalArgumentException; every other failure is reported asynchronously through the
     * handler.
     */
    protected final <T extends DrateRiaRequest<R>, R extends DrateRiaResponse<T>> void submit(T request, DrateRiaHandler<T, R> handler) {
        if ((request == null) || (handler == null)) {
            throw new IllegalArgumentException("Something is null!");
        }

        // Recovery-mode API paths always use the separate recovery transport. That transport keeps
        // the default certificate from resetCertificates, and unlockSSL never replaces it with the
        // device certificate, so these calls still work while the device certificate cannot be
        // used.
        if (VeridiumIDAPIMethod.GET_NOTIFICATIONS_RECOVERY_MODE.getAPIPath().equals(request.getApiPath()) ||
                VeridiumIDAPIMethod.RENEW_CLIENT_CERT_RECOVERY_MODE.getAPIPath().equals(request.getApiPath()) ||
                VeridiumIDAPIMethod.REGISTER_PUSH_REGISTRATION_ID_RECOVERY_MODE.getAPIPath().equals(request.getApiPath())) {
            // The final argument is false for every route except the in-recovery GET_LICENSE case
            // below.
            RequestJob<T, R> job = new RequestJob<>(this, mRecoveryModeTransport, session, request, handler, statusListener, false);
            executorService.submit(job);
        } else if (mIsConnectionRecovering.get() && VeridiumIDAPIMethod.GET_LICENSE.getAPIPath().equals(request.getApiPath())) {
            RequestJob<T, R> job = new RequestJob<>(this, mTransport, session, request, handler, statusListener, true);
            mConnectionRecoveryExecutor.execute(job);
        } else {
            RequestJob<T, R> job = new RequestJob<>(this, mTransport, session, request, handler, statusListener, false);
            executorService.submit(job);
        }
    }

    /**
     * Switches only the main transport to the device certificate, keeping the current server pins.
     * The recovery transport keeps the default certificate.
     */
    public boolean unlockSSL(String certificate, String certificatePass) {
        try {
            // If the transport rejects the certificate, the outer catch returns false and the lock
            // state and expiry flag are left unchanged.
            mTransport.setClientAuthCertificate(certificate, certificatePass, defaultSslConfig.getServerPublicKeySHA1());
            Timber.i("Connection SSL configured with device certificate and serverCertHashes=%s"
                    , defaultSslConfig.getServerPublicKeySHA1() != null
                            ? Arrays.asList(defaultSslConfig.getServerPublicKeySHA1()) : null);
            // The validity check only records expiry. The client is unlocked even if the
            // certificate is expired or fails to parse. Only CertificateExpiredException sets the
            // expiry flag; a valid certificate or any other parse or validity error clears it.
            try {
                KeyStore ks = SSLHelper.createKeyStore(certificate,
                        certificatePass);
                X509Certificate x509Certificate = (X509Certificate) ks.getCertificate(
                        ks.aliases().nextElement());
                x509Certificate.checkValidity();
                mIsClientCertificateExpired = false;
            } catch (Exception e) {
                mIsClientCertificateExpired = e instanceof CertificateExpiredException;
            }
            setLocked(false);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Updates additional profile data to an account
     *
     * @param id The API name of the multi-valued field in which the profile credential is specified,
     *           and by which the account will be able to log in - examples: phone, email.
     *           The name of the field comes from the DrateRia server definitions.
     * @param value The value of the multi-valued field selected by the id parameter -
     *              examples: + 1(555)1234567, john.doe@example.com
     * @param registrationMode The registration mode of the profile data
     * @param biometricMethods The type of the biometric profile data
     * @param extraValues Miscellaneous data payload configured in the definition on server
     * @param listener The callback receiving the information sent by the server for profile update
     */
    public void updateProfile(String id,
                              String value,
                              String registrationMode,
                              String[] biometricMethods,
                              Map<String, Object> extraValues,
                              IDrateRiaListener<UpdateProfileRequest, UpdateProfileResponse> listener) {
        UpdateProfileRequest request = new UpdateProfileRequest();
        request.setProfileId(id);
        request.setCredentials(value);
        request.setRegistrationMode(registrationMode);
        request.setBiometricMethods(biometricMethods);
        request.setExtraValues(extraValues);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Creates a new account for the given registering device.
     * @param profileInformation The collected profile credential or profile credentials, by which the account will be generated.
     * @param registeringDevice Contains information about the current device.
     * @param listener The callback receiving the information sent by the server in response of the
     *                 account registration request.
     */
    public void registerAccount(ProfileInformation profileInformation,
                                RegisteringDevice registeringDevice,
                                IDrateRiaListener<RegisterAccountRequest, RegisterAccountResponse> listener) {
        RegisterAccountRequest request = new RegisterAccountRequest(registeringDevice, profileInformation);
        submit(request, new RegisterAccountHandler(listener));
    }

    /**
     * Sends the new push registration ID to the server & calls the listener with result.
     * @param request The request containing the push registration's ID
     * @param listener The callback receiving the information sent by the server
     */
    public void registerPushNotificationRegistrationId(RegisterPushRegistrationIdRequest request,
                                                       IDrateRiaListener<RegisterPushRegistrationIdRequest,
                                                               RegisterPushRegistrationIdResponse> listener) {
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * The main pool is unbounded and cached, so a request that blocks on the recovery read lock
     * holds a thread without starving other requests.
     */
    private ExecutorService createExecutorService() {
        return Executors.newCachedThreadPool(new ThreadFactoryBuilder()
                .setNameFormat("vid-dispatcher-%d")
                .build());
    }

    /**
     * Advances the current enrollment to its next step.
     * @param request contains information about the current member/user and the current enrollment request(e.g. current enrollment step, certain enrollment step's required data).
     * @param listener The callback receiving the information sent by the server in response of the advance enrollment request.
     */
    public void advanceEnrollment(AdvanceEnrollmentRequest request, IDrateRiaListener<AdvanceEnrollmentRequest,
            AdvanceEnrollmentResponse> listener) {
        submit(request, new DrateRiaHandler<AdvanceEnrollmentRequest, AdvanceEnrollmentResponse>(listener));
    }

    /**
     * Chooses the authentication method to be used.
     * @param sessionId The session being authenticated.
     * @param choiceCommandId The id of the chosen authentication choice.
     * @param authenticatorContext The context of the authenticating device.
     * @param listener Gives back a ChooseAuthenticationResponse.
     */
    public void chooseAuthenticationMethod(String sessionId, String choiceCommandId, DeviceContext authenticatorContext, IDrateRiaListener<ChooseAuthenticationRequest,
            ChooseAuthenticationResponse> listener) {
        submit(new ChooseAuthenticationRequest(sessionId, choiceCommandId, authenticatorContext), new DrateRiaHandler<>(listener));
    }

    /**
     * Returns read connection recovery lock that allows to postpone request execution until
     * recovering is completed.
     * @see #notifyConnectionRecoveryCompleted() to release this lock
     * @return read lock of connection recovering
     */
    public Lock getConnectionRecoveryLock() {
        return mConnectionRecoveryLock.readLock();
    }

    /**
     * Sends to VID a request to retrieving the enrollment status of the active enrollment.
     * @param enrollmentId The enrollment ID
     * @param listener Gets a GetEnrollmentStatusResponse.
     */
    public void getEnrollmentChallengeById(String enrollmentId, IDrateRiaListener<GetEnrollmentStatusRequest, GetEnrollmentStatusResponse> listener) {
        submit(new GetEnrollmentStatusRequest(enrollmentId), new DrateRiaHandler<>(listener));
    }

    public Gson getGson() {
        return mGson;
    }

    /**
     * Gets the list of all definitions configured for users
     */
    public void getMemberDefinitions(IDrateRiaListener<GetMembersRequest, GetMembersResponse> listener) {
        submit(new GetMembersRequest(), new DrateRiaHandler<>(listener));
    }

    public IVeridiumIDSDKModel getModel() {
        return vidModel;
    }

    /**
     * Fetches the notifications from the server
     * @param listener The callback receiving the information sent by the server
     */
    public void getNotifications(IDrateRiaListener<GetNotificationsRequest, GetNotificationsResponse> listener) {
        submit(new GetNotificationsRequest(), new DrateRiaHandler<>(listener));
    }

    public void getNotificationsRecoveryMode(IDrateRiaListener<GetNotificationsRecoveryModeRequest, GetNotificationsRecoveryModeResponse> listener) {
        GetNotificationsRecoveryModeRequest notificationsRequestRecovery = new GetNotificationsRecoveryModeRequest();
        // Goes over the recovery transport for the same reason as the other recovery-mode calls.
        submit(notificationsRequestRecovery, new ClientCertificateRecoveryModeHandler<>(listener));
    }

    /**
     * Fetches the server info.
     * @param listener The callback receiving the information sent by the server
     */
    public void getServerInfo(GetServerInfoRequest getServerInfoRequest, IDrateRiaListener<GetServerInfoRequest, GetServerInfoResponse> listener) {
        submit(getServerInfoRequest, new DrateRiaHandler<>(listener));
    }

    /**
     * Requests translation data
     * @param getCoreTranslationsRequest A list of requested languages
     * @param listener callback, receiving a translation file
     */
    public void getTranslations(GetTranslationsRequest getCoreTranslationsRequest, IDrateRiaListener<GetTranslationsRequest, GetTranslationsResponse> listener) {
        submit(getCoreTranslationsRequest, new DrateRiaHandler<>(listener));
    }

    public boolean isClientCertificateExpired() {
        return mIsClientCertificateExpired;
    }

    public boolean isLocked() {
        return mIsLocked.get();
    }

    /**
     * Registration is inferred only from whether the model can restore a stored certificate.
     */
    public boolean isRegistered() {
        return vidModel.restoreCertificate() != null;
    }

    /**
     * Releases connection recovering lock which was acquired before when making a request that
     * triggers recover connection.
     * @see #tryRecoverConnection(RequestJob)
     */
    public void notifyConnectionRecoveryCompleted() {
        // Runs on the recovery executor for two reasons. The write lock must be released by the
        // thread that acquired it in tryRecoverConnection, and queued recovery tasks must see a
        // consistent flag. With no recovery started there is no lock to release.
        mConnectionRecoveryExecutor.execute(() -> {
            // The flag is cleared before the lock is released, so a job that wakes up and fails
            // again can start a fresh recovery.
            if (mIsConnectionRecovering.compareAndSet(true, false)) {
                mConnectionRecoveryLock.writeLock().unlock();
                Timber.i("Connection recovery process was completed.");
            }
        });
    }

    /**
     * Submits reenroll authentication method to server.
     * @param profileId The profile whose authentication method is reenrolled.
     * @param profileInformation The profile information of the user.
     * @param listener The callback receiving the information sent by the server in response of the reenrollment authentication method request.
     */
    public void reenrollAuthenticationMethod(String profileId, ProfileInformation profileInformation, IDrateRiaListener<ReenrollAuthenticationMethodRequest, ReenrollAuthenticationMethodResponse> listener) {
        submit(new ReenrollAuthenticationMethodRequest(profileId, profileInformation), new DrateRiaHandler<>(listener));
    }

    /**
     * Registers an authenticator device to the server for an existing account.
     *
     * @param enrollmentToken The enrollment token of the pairing.
     * @param biometricsCapabilities A list of the supported biometric methods.
     * @param pushRegId The push registration ID
     * @param appVersion The version of the application
     * @param sdkVersion The version of the sdk
     * @param integrityToken The integrity token of the application
     * @param listener The callback receiving the information sent by the server about the newly registered device.
     */
    public void registerAuthenticatorDevice(String enrollmentToken,
                                            String[] biometricsCapabilities,
                                            String pushRegId,
                                            String appVersion,
                                            String sdkVersion,
                                            String integrityToken,
                                            IDrateRiaListener<RegisterAuthenticatorDeviceRequest,
                                                    RegisterAuthenticatorDeviceResponse> listener) {
        RegisteringDevice registeringDevice = createRegisteringDevice(biometricsCapabilities, pushRegId, appVersion, sdkVersion, integrityToken);
        RegisterAuthenticatorDeviceRequest request = new RegisterAuthenticatorDeviceRequest(enrollmentToken, registeringDevice);
        submit(request, new RegisterAuthenticatorDeviceHandler(listener));
    }

    public void removeAccount(IDrateRiaListener<RemoveAccountRequest, RemoveAccountResponse> listener) {
        submit(new RemoveAccountRequest(), new DrateRiaHandler<>(listener));
    }

    public void removeDevice(IDrateRiaListener<RemoveDeviceRequest, RemoveDeviceResponse> listener) {
        submit(new RemoveDeviceRequest(), new DrateRiaHandler<>(listener));
    }

    /**
     * Method for renewing the client certificate.
     * @param command - Command received from the server
     * @param listener Callback receiving the new client certificate
     */
    public void renewClientCertificate(String command, IDrateRiaListener<RenewClientCertificateRequest, RenewClientCertificateResponse> listener) {
        RenewClientCertificateRequest request = new RenewClientCertificateRequest(command);
        submit(request, new RenewClientCertificateHandler(listener));
    }

    /**
     * Restarts the enrollment procedure's step
     * @param request contains information about current member/user and current enrollment request(e.g. current enrollment step and certain enrollment step's required data).
     * @param listener The callback receiving the information sent by the server in response of the restart request.
     */
    public void restartEnrollmentStep(RestartEnrollmentStepRequest request, IDrateRiaListener<RestartEnrollmentStepRequest, RestartEnrollmentStepResponse> listener) {
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Sets additional enrollment information, such as PIN/Password.
     * @param request contains information about current member/user and current enrollment request(e.g. current enrollment step and certain enrollment step's required data).
     * @param listener The callback receiving the information sent by the server in response of the request.
     */
    public void setAuthenticationMethod(SetAuthenticationMethodRequest request, IDrateRiaListener<SetAuthenticationMethodRequest, SetAuthenticationMethodResponse> listener) {
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Sends the packed biometrics to the server.
     */
    public void setBiometrics(PackedBiometric[] keys, IDrateRiaListener<SetBiometricsRequest, SetBiometricsResponse> listener) {
        SetBiometricsRequest request = new SetBiometricsRequest(keys);
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Marks as skipped setting the authentication method
     * @param request contains information about current member/user and current enrollment request(e.g. current enrollment step and certain enrollment step's required data)
     * @param listener The callback receiving the information sent by the server in response of the skipping setting authentication method request
     */
    public void skipSetAuthenticationMethod(SkipSetAuthenticationMethodRequest request, IDrateRiaListener<SkipSetAuthenticationMethodRequest, SkipSetAuthenticationMethodResponse> listener) {
        submit(request, new DrateRiaHandler<>(listener));
    }

    /**
     * Submits a test request to the server
     */
    public void testConnection(IDrateRiaListener<TestRequest, TestResponse> listener) {
        submit(new TestRequest(), new DrateRiaHandler<>(listener));
    }

    /**
     * Schedules connection recovery job and then enqueues execution in the main dispatcher queue.
     * Triggers connection recovery only if no recovery process initiated.
     */
    public void tryRecoverConnection(RequestJob job) {
        // Recovery bookkeeping runs on the single-thread recovery executor, so this block and
        // notifyConnectionRecoveryCompleted never interleave. Only the first caller that flips the
        // flag from false to true takes the write lock and asks the status listener to recover;
        // later callers see the flag already set and only requeue their job.
        mConnectionRecoveryExecutor.execute(() -> {
            if (mIsConnectionRecovering.compareAndSet(false, true)) {
                // The write lock is taken here and released in notifyConnectionRecoveryCompleted,
                // both on the same single recovery thread. ReentrantReadWriteLock requires the
                // unlocking thread to be the holder, so moving either step to another thread would
                // make the unlock throw IllegalMonitorStateException.
                mConnectionRecoveryLock.writeLock().lock();
                Timber.i("Triggering connection recovery");
                statusListener.recoverConnection();
            } else {
                Timber.i("Connection recovering is already enabled, re-trying " +
                        "the request when recovering completes %s.", job.getRequest().getApiPath());
            }
            // The failed job is resubmitted to the main pool whether or not this call started
            // recovery. Jobs that take the read lock from getConnectionRecoveryLock then block
            // until the write lock is released.
            executorService.submit(job);
        });
    }

    /**
     * Submits a request that asks the server to unlock the client.
     *
     * @param listener this is the result listener that gets called by the SDK once the response is generated by the server
     */
    public void unlockClient(IDrateRiaListener<UnlockClientRequest, UnlockClientResponse> listener) {
        submit(new UnlockClientRequest(), new UnlockClientHandler(listener));
    }

    /**
     * Updates device information on server side.
     *
     * @param request The request containing information about the needed device update
     * @param listener The callback receiving the information sent by the server for the updated device
     */
    public void updateDevice(UpdateDeviceRequest request, IDrateRiaListener<UpdateDeviceRequest, UpdateDeviceResponse> listener) {
        submit(request, new DrateRiaHandler<>(listener));
    }
}
