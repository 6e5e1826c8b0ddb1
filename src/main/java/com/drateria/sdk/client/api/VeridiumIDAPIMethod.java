/*
 * Lists the server API calls the client can make, each as a constant carrying its relative path,
 * content type, HTTP method, read timeout, async flag and whether it needs authentication. The
 * shorter constructors only fill in defaults: the "enterprise" path prefix, a read timeout of
 * 30_000, POST, authentication required and not async. Each chain ends in the seven-argument
 * constructor, which does all the normalizing. It joins path and endpoint with exactly one slash,
 * drops a leading slash and turns the content type into a "+json" type or plain
 * "application/json". The getters then return these precomputed values and never recompute them.
 */
package com.drateria.sdk.client.api;

/**
 * api path and content type defs
 *
 * most endpoints will be configured as <api path>/<end point>
 */
public enum VeridiumIDAPIMethod {

    /**
     * An empty content type resolves to "application/json", and this call needs no authentication.
     */
    TEST("test", "", false),
    REGISTER_ACCOUNT("RegisterAccount", "application/vnd.drateria.register-v5", false),

    REGISTER_AUTHENTICATOR_DEVICE("RegisterAuthenticatorDevice", "application/vnd.drateria.register-authenticator-device-v1", false),

    /**
     * Shares the endpoint and API path of SET_AUTHENTICATION_METHOD; the two differ only in the
     * content type version.
     */
    SET_AUTHENTICATION_METHOD_V1("SetAuthenticationMethod", "application/vnd.drateria.setauthmethods-v1"),

    SET_AUTHENTICATION_METHOD("SetAuthenticationMethod", "application/vnd.drateria.setauthmethods-v2"),

    AUTHENTICATE("Authenticate", "application/vnd.drateria.authenticate-v3"),
    REGISTER_DEVICE_OPPORTUNITY("RegisterDeviceOpportunity", "application/vnd.drateria.registerdeviceopportunity-v1"),
    REGISTER_DEVICE_BY_OPPORTUNITY("RegisterDeviceByOpportunity", "application/vnd.drateria.registerdevicebyopportunity-v2"),
    REMOVE_ACCOUNT("RemoveAccount", "application/vnd.drateria.removeaccount-v1"),
    GET_MEMBERS("GetMembers", "application/vnd.drateria.membersrequest-v2", false),

    GET_PROFILES("GetProfiles", "application/vnd.drateria.profilesrequest-v3"),

    GET_UPDATES("GetUpdates", "application/vnd.drateria.getupdates-v2"),
    GET_NOTIFICATIONS("GetNotifications", "application/vnd.drateria.getnotifications-v1"),
    GET_NOTIFICATIONS_RECOVERY_MODE("GetNotificationsRecoveryMode", "application/vnd.drateria.getnotificationsrecoverymode-v1", false),
    GET_BIOMETRICS("GetBiometrics", "application/vnd.drateria.getbiometrics-v1"),
    SET_BIOMETRICS("SetBiometrics", "application/vnd.drateria.setbiometrics-v1"),
    REGISTER_SESSION_OPPORTUNITY("RegisterSessionOpportunity", "application/vnd.drateria.sessionopportunity-v2"),
    REGISTER_SESSION("RegisterSession", "application/vnd.drateria.session-v3"),
    AUTHENTICATION_RESPONSE("AuthenticationResponse", "application/vnd.drateria.authentication-v4"),
    AUTHENTICATION_START("AuthenticationStart", "application/vnd.drateria.authenticationstart-v1"),
    AUTHENTICATION_REQUEST("AuthenticationRequest", "application/vnd.drateria.authenticationrequest-v1"),
    GENERATE_REGISTRATION_QR("GenerateRegistrationQR", "application/vnd.drateria.generateregistrationqr-v1"),
    GET_SESSION("GetSession", "application/vnd.drateria.getsession-v1"),
    GET_SESSION_STATUS("GetSessionStatus", "application/vnd.drateria.sessionstatus-v2"),

    /**
     * The only constant built with isAsync true; its read timeout is Integer.MAX_VALUE instead of
     * the default. It uses the same content type as GET_SESSION_STATUS.
     */
    GET_SESSION_STATUS_ASYNC(true, Integer.MAX_VALUE, "enterprise", "GetSessionStatusAsync",
            "application/vnd.drateria.sessionstatus-v2", true, HttpMethod.POST),

    VALIDATE_IDENTITY_TOKEN("ValidateIdentityToken", "application/vnd.drateria.validateidentitytoken-v1"),
    REGISTER_LIVENESS_ATTEMPT("RegisterLivenessAttempt", "application/vnd.drateria.registerlivenessattempt-v1"),

    PROFILE_CREDENTIALS_REQUEST("ProfileCredentialsRequest", "application/vnd.drateria.profilecredentialsrequest-v1"),
    PROFILE_CREDENTIALS("ProfileCredentials", "application/vnd.drateria.profilecredentials-v1"),

    UPDATE_PROFILE("UpdateProfile", "application/vnd.drateria.updateprofile-v2"),
    UPDATE_SESSION("UpdateSession", "application/vnd.drateria.updatesession-v1"),

    REMOVE_DEVICE("RemoveDevice", "application/vnd.drateria.removedevice-v1"),
    GET_LICENSE("GetLicense", "application/vnd.drateria.getlicense-v1"),

    GET_FINISHED_SESSIONS("GetFinishedSessions", "application/vnd.drateria.getfinishedsessions-v1"),
    DELETE_FINISHED_SESSIONS("DeleteFinishedSessions", "application/vnd.drateria.deletefinishedsessions-v1"),

    REGISTER_PROFILE("RegisterProfile", "application/vnd.drateria.memberProfile-v4"),
    READ_PROFILE("ReadProfile", "application/vnd.drateria.readmemberprofile-v3"),
    DELETE_PROFILE("DeleteProfile", "application/vnd.drateria.deleteprofile-v1"),
    MATCH("Match", "application/vnd.drateria.match-v1"),

    /**
     * The leading slash of the custom path is dropped, giving "core/devicebase/unlockClient".
     */
    UNLOCK_CLIENT("/core/devicebase", "unlockClient", "application/vnd.drateria.core.devicebase.unlockclient-v1", false),
    ADVANCE_ENROLLMENT("AdvanceEnrollment", "application/vnd.drateria.advanceenrollment-v2"),

    RESTART_ENROLLMENT_STEP("RestartEnrollmentStep", "application/vnd.drateria.restartenrollmentstep-v2"),

    GET_SECRETS("GetSecrets", "application/vnd.drateria.secretsrequest-v1"),
    /**
     * Resolves to "behaviour/saveData" and, unlike most other custom-path constants, requires
     * authentication.
     */
    SAVE_DATA("/behaviour", "saveData", "application/vnd.drateria.behaviour.savefile-v1", true),

    GET_SERVER_INFO("GetServerInfo", "application/vnd.drateria.getserverinfo-v1", false),
    /**
     * Resolves to "rest/api/GetPairingInfo" and needs no authentication; GET_PAIRING_QR below
     * follows the same pattern.
     */
    GET_PAIRING_INFO("/rest/api", "GetPairingInfo", "application/vnd.drateria.getpairinginfo-v1", false),
    GET_PAIRING_QR("/rest/api", "GeneratePairingQR", "application/vnd.drateria.getpairingqr-v1", false),

    RENEW_CLIENT_CERTIFICATE("RenewClientCertificate", "application/vnd.drateria.renewclientcert-v1"),

    REGISTER_PUSH_REGISTRATION_ID("RegisterPushServiceId", "application/vnd.drateria.registerpushserviceid-v1"),

    REGISTER_PUSH_REGISTRATION_ID_RECOVERY_MODE("RegisterPushServiceIdRecoveryMode", "application/vnd.drateria.registerpushserviceidrecoverymode-v1", false),
    RENEW_CLIENT_CERT_RECOVERY_MODE("RenewClientCertificateRecoveryMode", "application/vnd.drateria.renewclientcertrecoverymode-v1", false),

    REENROLL_AUTHENTICATION_METHOD("ReEnrollAuthenticationMethod", "application/vnd.drateria.reenrollauthmethod-v1"),
    CHOOSE_AUTHENTICATION_METHOD("ChooseAuthentication", "application/vnd.drateria.chooseauth-v1"),
    SKIP_SET_AUTHENTICATION_METHOD("SkipSetAuthenticationMethod", "application/vnd.drateria.skipsetauthmethods-v1"),

    UPDATE_DEVICE("UpdateDevice", "application/vnd.drateria.updateDeviceInformation-v1"),

    ACK_AUTHENTICATION_METHOD_PARAMS("AckAuthenticationMethodParams", "application/vnd.drateria.ackauthenticationaethodparams-v1"),

    /**
     * The endpoint carries its query string; the empty content type gives plain "application/json",
     * as for TEST.
     */
    GET_TRANSLATIONS("/i18n", "messages?tags=PHONE,ANDROID", "", true, HttpMethod.GET),

    /**
     * The semicolon ends the constant list; the fields and constructors below apply to every
     * constant.
     */
    GET_ENROLLMENT_STATUS("GetEnrollmentStatus", "application/vnd.drateria.getenrollmentstatus-v1");


    /**
     * Default path prefix used by every constructor that takes no explicit path.
     */
    private static final String PATH_ENTERPRISE = "enterprise";
    /**
     * Default read timeout for every constructor that takes no explicit timeout.
     */
    private static final int REQUEST_READ_TIMEOUT = 30_000;
    /**
     * Default async flag passed on by the six-argument constructor, so only the seven-argument
     * constructor can create an async call.
     */
    private static final boolean IS_ASYNC = false;

    /**
     * Normalized relative path with no leading slash, e.g. "enterprise/Authenticate".
     */
    private final String apiPath;
    /**
     * Final content type after normalizing, always ending in "+json" or equal to
     * "application/json".
     */
    private final String contentType;
    private final boolean isAsync;
    private final int requestReadTimeout;
    private final HttpMethod method;


    /**
     * Public and final, so callers read it directly; it is false for calls such as TEST,
     * REGISTER_ACCOUNT and the recovery-mode calls.
     */
    public final boolean requiresAuthentication;

    /**
     * Most common form: enterprise prefix, default timeout, POST and authentication required.
     */
    VeridiumIDAPIMethod(String endPoint, String contentType) {
        this(REQUEST_READ_TIMEOUT, PATH_ENTERPRISE, endPoint, contentType, true, HttpMethod.POST);
    }

    /**
     * Same as the two-argument form but lets the constant choose whether authentication is needed.
     */
    VeridiumIDAPIMethod(String endPoint, String contentType, boolean requiresAuthentication) {
        this(REQUEST_READ_TIMEOUT, PATH_ENTERPRISE, endPoint, contentType, requiresAuthentication, HttpMethod.POST);
    }

    /**
     * The endpoint is appended to the "enterprise" prefix.
     */
    VeridiumIDAPIMethod(int requestReadTimeout, String endPoint, String contentType) {
        this(requestReadTimeout, PATH_ENTERPRISE, endPoint, contentType, true, HttpMethod.POST);
    }

    /**
     * Explicit timeout and authentication flag with the enterprise prefix and POST.
     */
    VeridiumIDAPIMethod(int requestReadTimeout, String endPoint, String contentType, boolean requiresAuthentication) {
        this(requestReadTimeout, PATH_ENTERPRISE, endPoint, contentType, requiresAuthentication, HttpMethod.POST);
    }

    /**
     * Custom path prefix with the default timeout and POST, used by UNLOCK_CLIENT, SAVE_DATA and
     * the pairing calls.
     */
    VeridiumIDAPIMethod(String path, String endPoint, String contentType, boolean requiresAuthentication) {
        this(REQUEST_READ_TIMEOUT, path, endPoint, contentType, requiresAuthentication, HttpMethod.POST);
    }

    /**
     * Custom path plus an explicit HTTP method; GET_TRANSLATIONS uses it to request GET.
     */
    VeridiumIDAPIMethod(String path, String endPoint, String contentType, boolean requiresAuthentication, HttpMethod method) {
        this(REQUEST_READ_TIMEOUT, path, endPoint, contentType, requiresAuthentication, method);
    }

    /**
     * Fixes the async flag to IS_ASYNC (false) before the final normalizing constructor runs.
     */
    VeridiumIDAPIMethod(int requestReadTimeout, String path, String endPoint, String contentType, boolean requiresAuthentication, HttpMethod method) {
        this(IS_ASYNC, requestReadTimeout, path, endPoint, contentType, requiresAuthentication, method);
    }


    /**
     * Every other constructor ends here; it normalizes the path and content type once, so the
     * getters simply return fields.
     */
    VeridiumIDAPIMethod(boolean isAsync, int requestReadTimeout, String path, String endPoint, String contentType, boolean requiresAuthentication, HttpMethod method) {
        this.isAsync = isAsync;
        this.requiresAuthentication = requiresAuthentication;
        this.requestReadTimeout = requestReadTimeout;
        // A single trailing slash is removed from the endpoint, e.g. "Match/" becomes "Match", so
        // the built path never ends in a slash.
        if(endPoint.endsWith("/")) {
            endPoint = endPoint.substring(0, endPoint.length()-1);
        }

        String tempPath;
        // Joins with exactly one slash: "enterprise" + "Match" becomes "enterprise/Match", while a
        // path already ending in "/" is joined directly.
        if(path.endsWith("/")) {
            tempPath = path + endPoint;
        } else {
            tempPath = path + "/" + endPoint;
        }
        // Only one leading character is removed, so "/behaviour/saveData" becomes
        // "behaviour/saveData".
        if(tempPath.startsWith("/")) {
            tempPath = tempPath.substring(1, tempPath.length());
        }
        this.apiPath = tempPath;

        // A non-empty vendor type gets "+json", e.g. "application/vnd.drateria.match-v1+json";
        // null or empty falls back to "application/json".
        if(contentType != null && !"".equals(contentType)) {
            contentType += "+json";
        } else {
            contentType = "application/json";
        }
        this.contentType = contentType;
        this.method = method;
    }


    /**
     * Returns the joined relative path without a leading slash, e.g.
     * "i18n/messages?tags=PHONE,ANDROID" for GET_TRANSLATIONS.
     */
    public String getAPIPath() {
        return apiPath;
    }

    /**
     * Returns the value built in the constructor, e.g. "application/vnd.drateria.match-v1+json"
     * for MATCH.
     */
    public String getContentType() {
        return contentType;
    }


    /**
     * POST is the default for every constructor that does not take a method; only GET_TRANSLATIONS
     * passes GET.
     */
    public enum HttpMethod {
        GET,
        POST
    }

    public HttpMethod getMethod(){return method;}

    /**
     * Returns 30_000 for every constant except GET_SESSION_STATUS_ASYNC, which returns
     * Integer.MAX_VALUE.
     */
    public int getRequestReadTimeout()
    {
        return requestReadTimeout;
    }

    /**
     * Returns true only for GET_SESSION_STATUS_ASYNC.
     */
    public boolean isAsync() {
        return isAsync;
    }
}
