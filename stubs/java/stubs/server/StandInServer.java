/*
 * STAND-IN for the product's own authentication server (pairing, registration, profiles,
 * translations, notifications, sessions), which is a sign-in service and isn't rebuilt here.
 * A plain server on 127.0.0.1 with two listeners on free ports: "websec" (HTTPS, mutual TLS with
 * a small CA made at start) and "dmz" (plain HTTP, the pairing calls only). It answers the calls
 * that the client (com.drateria.sdk.client) sends, from what it received, with the JSON field
 * names of the client's response classes. Its licence call always refuses. State lives in memory
 * only. Tests and the program's start begin it with StandInServer.start().
 * Profiles enrol the member's authentication methods (a PIN of four digits): SetAuthenticationMethod
 * keeps the key the method signs with and the PIN, and the profile lists the methods set.
 * A session offers methods as challenges, and
 * its authorization must carry the PIN set and, for each method, a signature of the challenge's
 * text that the key set for it verifies (CERTIFICATE, a security key's: the key of the certificate
 * the signature carries, which one of the issuers of the member's CERTIFICATE configuration, as
 * {"issuers":[Base64 certificates]}, must have signed). A method's configuration goes with its
 * challenges. What tests call: issuePairingToken(member[, loginData]),
 * setLoginDefinition(member, json) for the registration form, setAuthenticationMethod(member,
 * name, json) for a method's configuration (e.g. the TOTP rule), openSession(profile, text[,
 * methods...]) (several methods: the device chooses one), setRequesterContext(session, json) and
 * requireUserPresence(session) for the context the user confirms, and getSessionStatus(session);
 * getPushPayload(session) for the data of the session's push as a push service delivers it, and
 * getPushServiceId(profile) for the push registration id its device sent; setSystemSetting(key,
 * value) for the environment's settings (e.g. the location the sessions ask for) and
 * getSentContext(session) for the device context the device sent with a session;
 * getSessionChallenge(session) and authorizeWithCode(session, code) for a session that the party
 * that opened it (the demo bank stand-in) approves with a message the device signed.
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.reflect.TypeToken;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.TrustManager;

public final class StandInServer {

    /** Error codes of the answers (DrateRiaServerError); 118 is the client's "device not found". */
    public static final int ERROR_BAD_REQUEST = 400;
    public static final int ERROR_NOT_AUTHORIZED = 401;
    public static final int ERROR_LICENSE_REFUSED = 403;
    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_SESSION_FINISHED = 409;
    public static final int ERROR_DEVICE_NOT_FOUND = 118;

    private static final String DEFAULT_CERTIFICATE_CN = "default";
    private static final String PIN = "PIN";
    private static final String CERTIFICATE = "CERTIFICATE";
    /** the version GetUpdates reports (from 3.6 on, the app sends no separate UpdateDevice) */
    private static final String PRODUCT_VERSION = "3.6.0";
    private static final long SESSION_TIMEOUT_MS = 5L * 60 * 1000;
    /** what a member's profiles enrol: a PIN of four digits (AuthenticationMethodFactory's form) */
    private static final String DEFAULT_AUTHENTICATION_METHODS = "{\"PIN\":{\"options\":{\"pinLength\":4},"
            + "\"guiConfiguration\":{\"title\":\"PIN\",\"pageDescription\":\"\",\"parameters\":["
            + "{\"name\":\"pin\",\"title\":\"PIN\"},{\"name\":\"pinValidation\",\"title\":\"PIN\"}]}}}";

    private final Gson mGson = new GsonBuilder().disableHtmlEscaping().create();
    private final SecureRandom mRandom = new SecureRandom();
    private final AtomicInteger mIds = new AtomicInteger();
    private final StandInCa mCa;
    private final String mServerPin;
    private final String mDefaultCertificatePassword;
    private final String mDefaultCertificate;
    private final ExecutorService mExecutor;
    private final HttpsServer mWebsec;
    private final HttpServer mDmz;

    // state, in memory only; every access holds the lock of this object
    private final Map<String, Member> mMembers = new LinkedHashMap<>();
    private final Map<String, Member> mEnrollmentTokens = new HashMap<>();
    private final Map<String, Device> mDevices = new LinkedHashMap<>();
    private final Map<String, Profile> mProfiles = new LinkedHashMap<>();
    private final Map<String, Session> mSessions = new LinkedHashMap<>();
    private final Map<String, Map<String, String>> mTranslations = new HashMap<>();

    private StandInServer() throws GeneralSecurityException, IOException {
        mCa = new StandInCa();
        KeyStore.PrivateKeyEntry serverEntry = mCa.issueServerCertificate();
        mServerPin = StandInCa.pin((X509Certificate) serverEntry.getCertificate());
        mDefaultCertificatePassword = newSecret();
        mDefaultCertificate = mCa.issueClientPkcs12(DEFAULT_CERTIFICATE_CN, mDefaultCertificatePassword);

        // the first TLS provider: SunJSSE, or Conscrypt once a Robolectric sandbox has put it
        // first. One engine is made now, while the providers are as at start: SunJSSE sets up its
        // named groups on its first engine and cannot once Conscrypt is first.
        char[] keyPassword = newSecret().toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", serverEntry.getPrivateKey(), keyPassword, serverEntry.getCertificateChain());
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, keyPassword);
        final SSLContext sslContext = SSLContext.getInstance("TLS");
        sslContext.init(keyManagers.getKeyManagers(), new TrustManager[]{mCa.clientTrustManager()}, mRandom);
        sslContext.createSSLEngine();

        mExecutor = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "stand-in-server");
            thread.setDaemon(true);
            return thread;
        });
        InetAddress localhost = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        mWebsec = HttpsServer.create(new InetSocketAddress(localhost, 0), 0);
        mWebsec.setHttpsConfigurator(new HttpsConfigurator(sslContext) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters parameters = sslContext.getDefaultSSLParameters();
                parameters.setNeedClientAuth(true);
                params.setSSLParameters(parameters);
            }
        });
        mWebsec.createContext("/", exchange -> handle(exchange, true));
        mWebsec.setExecutor(mExecutor);
        mDmz = HttpServer.create(new InetSocketAddress(localhost, 0), 0);
        mDmz.createContext("/", exchange -> handle(exchange, false));
        mDmz.setExecutor(mExecutor);
    }

    /**
     * Makes the CA and the certificates and starts both listeners on 127.0.0.1, each on a free port.
     */
    public static StandInServer start() throws IOException {
        StandInServer server;
        try {
            server = new StandInServer();
        } catch (GeneralSecurityException e) {
            throw new IOException("Could not make the stand-in's certificates", e);
        }
        server.mWebsec.start();
        server.mDmz.start();
        return server;
    }

    public void stop() {
        mWebsec.stop(0);
        mDmz.stop(0);
        mExecutor.shutdownNow();
    }

    /** https://127.0.0.1:port, mutual TLS */
    public String getWebsecUrl() {
        return "https://127.0.0.1:" + mWebsec.getAddress().getPort();
    }

    /** http://127.0.0.1:port, the pairing calls only */
    public String getDmzUrl() {
        return "http://127.0.0.1:" + mDmz.getAddress().getPort();
    }

    /** Base64 of SHA-1 over the server certificate's SubjectPublicKeyInfo. */
    public String[] getServerPins() {
        return new String[]{mServerPin};
    }

    /** The default client certificate (CN=default), a Base64 PKCS#12. */
    public String getDefaultCertificate() {
        return mDefaultCertificate;
    }

    public String getDefaultCertificatePassword() {
        return mDefaultCertificatePassword;
    }

    /**
     * A pairing token (Base64 of the PairingToken JSON) for the member, with a new enrollment token
     * good for one pairing; its dmzURL is this stand-in. The member is made on its first token.
     */
    public String issuePairingToken(String memberExternalId) {
        return issuePairingToken(memberExternalId, null);
    }

    /**
     * The same, with the login data that the token carries to the registration.
     */
    public synchronized String issuePairingToken(String memberExternalId, String loginData) {
        if (memberExternalId == null || memberExternalId.isEmpty()) {
            throw new IllegalArgumentException("memberExternalId is empty");
        }
        Member member = member(memberExternalId);
        String enrollmentToken = newSecret();
        mEnrollmentTokens.put(enrollmentToken, member);
        JsonObject token = new JsonObject();
        token.addProperty("dmzURL", getDmzUrl());
        token.addProperty("memberDefinitionExtId", memberExternalId);
        token.addProperty("enrollmentToken", enrollmentToken);
        token.addProperty("loginData", loginData);
        return Base64.getEncoder().encodeToString(mGson.toJson(token).getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Opens a session for the registered profile with that external id (or id), to be authorised
     * on the device that registered it; the device gets an "auth" push (GetNotifications,
     * GetUpdates). It offers the authentication methods the profile has set, one choice each, or
     * PIN while it has set none. Answers the session id.
     */
    public String openSession(String profileExternalId, String transactionText) {
        return openSession(profileExternalId, transactionText, new String[0]);
    }

    /**
     * The same, offering exactly these authentication methods, each as its own choice; with more
     * than one the device must choose (ChooseAuthentication).
     */
    public synchronized String openSession(String profileExternalId, String transactionText, String... methods) {
        Profile profile = findProfile(profileExternalId);
        if (profile == null) {
            throw new IllegalArgumentException("No profile registered with external id " + profileExternalId);
        }
        Session session = newSession(profile, transactionText, "PUSH", methods);
        JsonObject push = new JsonObject();
        push.addProperty("actionName", "auth");
        push.addProperty("ts", String.valueOf(System.currentTimeMillis()));
        push.addProperty("sessionId", session.id);
        push.addProperty("profileId", profile.id);
        profile.device.pushes.add(mGson.toJson(push));
        mSessionPushes.put(session.id, mGson.toJson(push));
        return session.id;
    }

    /**
     * The context of the device that asked for the session (a client DeviceContext as JSON: ip,
     * location, user agent, ...), which the session hands out as its exploiterContext.
     */
    public synchronized void setRequesterContext(String sessionId, String deviceContextJson) {
        session(sessionId).exploiterContext = JsonParser.parseString(deviceContextJson).getAsJsonObject();
    }

    /**
     * Makes the session ask for the code the requester's screen shows: it offers three distinct
     * two-digit codes (userPresenceOptions), and RegisterSession must bring back the right one,
     * which this answers.
     */
    public synchronized String requireUserPresence(String sessionId) {
        Session session = session(sessionId);
        List<String> codes = new ArrayList<>();
        while (codes.size() < 3) {
            String code = String.valueOf(10 + mRandom.nextInt(90));
            if (!codes.contains(code)) {
                codes.add(code);
            }
        }
        session.userPresenceOptions = new JsonArray();
        for (String code : codes) {
            session.userPresenceOptions.add(code);
        }
        session.userPresenceCode = codes.get(mRandom.nextInt(codes.size()));
        return session.userPresenceCode;
    }

    /**
     * The member definition's login definition (the registration form: registrationModes and
     * options), as JSON; the member is made if new.
     */
    public synchronized void setLoginDefinition(String memberExternalId, String loginDefinitionJson) {
        member(memberExternalId).loginDefinition = JsonParser.parseString(loginDefinitionJson);
    }

    /**
     * One of the member's authentication methods with its configuration (AuthenticationMethodFactory's
     * form, e.g. a TOTP rule): its profiles' enrolment asks for it, and GetUpdates hands it out.
     * The member is made if new; every member has PIN (four digits) from the start.
     */
    public synchronized void setAuthenticationMethod(String memberExternalId, String name, String configurationJson) {
        member(memberExternalId).authenticationMethods.add(name, JsonParser.parseString(configurationJson));
    }

    /**
     * The session's status (a SessionStatus name: CREATED, AUTHENTICATING, AUTHENTICATED, FAILED,
     * CANCELED, TIMEOUT), or null for an unknown session.
     */
    public synchronized String getSessionStatus(String sessionId) {
        Session session = mSessions.get(sessionId);
        return session == null ? null : session.status();
    }

    /**
     * The challenge text of the session's first authentication method: what the party that opened
     * the session (the demo bank) hands the device to sign away from the session, as a message.
     */
    public synchronized String getSessionChallenge(String sessionId) {
        JsonObject choice = session(sessionId).challenges.get(0).getAsJsonObject();
        return string(choice.getAsJsonArray("authenticationMethodChallenges").get(0).getAsJsonObject(), "challenge");
    }

    /**
     * Authorizes the session with the authentication code a device made for its challenge (an
     * AuthenticationCode as JSON): AUTHENTICATED when the code's result is and each of its
     * signatures is one of the challenge's text as an authenticator signs a message (its Base64),
     * made with the key the profile set for that method; FAILED else. Keeps the behaviour data and
     * context the code carried. Answers the session's status.
     */
    public synchronized String authorizeWithCode(String sessionId, String authenticationCodeJson) {
        Session session = session(sessionId);
        if (session.isFinished()) {
            return session.status();
        }
        JsonObject code = JsonParser.parseString(authenticationCodeJson).getAsJsonObject();
        byte[] signed = Base64.getEncoder().encode(getSessionChallenge(sessionId).getBytes(StandardCharsets.UTF_8));
        Map<String, JsonObject> signatures = byAuthenticator(code.get("signatures"));
        boolean verified = "AUTHENTICATED".equals(string(code, "result")) && !signatures.isEmpty();
        for (Map.Entry<String, JsonObject> signature : signatures.entrySet()) {
            verified &= verifies(session.profile.keys.get(signature.getKey()), signed, signature.getValue());
        }
        session.status = verified ? "AUTHENTICATED" : "FAILED";
        keepContext(session, code);
        return session.status();
    }

    /**
     * A translation that GET /i18n/messages answers for the tag (e.g. PHONE, ANDROID).
     */
    public synchronized void putTranslation(String tag, String name, String value) {
        Map<String, String> messages = mTranslations.get(tag);
        if (messages == null) {
            messages = new LinkedHashMap<>();
            mTranslations.put(tag, messages);
        }
        messages.put(name, value);
    }

    // ---- HTTP

    private void handle(HttpExchange exchange, boolean websec) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            JsonObject request = readBody(exchange.getRequestBody());
            String peer = websec ? peerCommonName((HttpsExchange) exchange) : null;
            JsonObject answer;
            synchronized (this) {
                answer = websec ? answerWebsec(path, exchange.getRequestURI().getRawQuery(), request, peer)
                        : answerDmz(path, request);
            }
            if (answer == null) {
                send(exchange, 404, "{}");
            } else {
                send(exchange, 200, mGson.toJson(answer));
            }
        } catch (RuntimeException e) {
            send(exchange, 500, "{}");
        } finally {
            exchange.close();
        }
    }

    private JsonObject answerDmz(String path, JsonObject request) {
        switch (path) {
            case "/rest/api/GetPairingInfo":
                return getPairingInfo(request);
            default:
                return null;
        }
    }

    private JsonObject answerWebsec(String path, String query, JsonObject request, String peer) {
        switch (path) {
            case "/rest/api/GetPairingInfo":
                return getPairingInfo(request);
            case "/enterprise/RegisterAccount":
                return registerAccount(request);
            case "/core/devicebase/unlockClient":
                return unlockClient(request, peer);
            case "/enterprise/GetLicense":
                // the licence call always refuses: no licence, and an error
                JsonObject refusal = refuse(mDevices.get(peer), ERROR_LICENSE_REFUSED, "Licence refused: the stand-in server issues no licence");
                refusal.add("licenses", new JsonArray());
                return refusal;
            default:
                break;
        }
        Device device = mDevices.get(peer);
        // profile deletion (the app's profile screen): DeleteProfile
        if (path.equals("/enterprise/DeleteProfile")) {
            return device == null ? refuse(null, ERROR_DEVICE_NOT_FOUND, "Device not found for the client certificate")
                    : deleteProfile(request, device);
        }
        switch (path) {
            case "/enterprise/GetProfiles":
            case "/enterprise/GetUpdates":
            case "/enterprise/GetNotifications":
            case "/i18n/messages":
            case "/enterprise/RegisterSession":
            case "/enterprise/GetSession":
            case "/enterprise/GetSessionStatus":
            case "/enterprise/ChooseAuthentication":
            case "/enterprise/AuthenticationRequest":
            case "/enterprise/AuthenticationResponse":
            case "/enterprise/AdvanceEnrollment":
            case "/enterprise/ReEnrollAuthenticationMethod":
            case "/enterprise/GetEnrollmentStatus":
            case "/enterprise/SetAuthenticationMethod":
            case "/enterprise/RemoveDevice":
            case "/enterprise/RegisterPushServiceId":
                if (device == null) {
                    return refuse(null, ERROR_DEVICE_NOT_FOUND, "Device not found for the client certificate");
                }
                break;
            default:
                return null;
        }
        switch (path) {
            case "/enterprise/GetProfiles":
                return getProfiles(device);
            case "/enterprise/GetUpdates":
                return getUpdates(device);
            case "/enterprise/GetNotifications":
                return getNotifications(device);
            case "/i18n/messages":
                return getTranslations(query, device);
            case "/enterprise/RegisterSession":
                return bindSession(request, device);
            case "/enterprise/GetSession":
                return getSession(request, device);
            case "/enterprise/GetSessionStatus":
                return getSessionStatus(request, device);
            case "/enterprise/ChooseAuthentication":
                return chooseAuthentication(request, device);
            case "/enterprise/AuthenticationRequest":
                return requestAuthentication(request, device);
            case "/enterprise/AdvanceEnrollment":
                return advanceEnrollment(request, device);
            case "/enterprise/ReEnrollAuthenticationMethod":
                return reenrollAuthenticationMethod(request, device);
            case "/enterprise/GetEnrollmentStatus":
                return getEnrollmentStatus(request, device);
            case "/enterprise/SetAuthenticationMethod":
                return setAuthenticationMethod(request, device);
            case "/enterprise/RemoveDevice":
                return removeDevice(device);
            case "/enterprise/RegisterPushServiceId":
                return registerPushServiceId(request, device);
            default:
                return authorizeSession(request, device);
        }
    }

    // ---- pairing

    /** Pairs the device with the token's member; the token is used up. */
    private JsonObject getPairingInfo(JsonObject request) {
        Member member = mEnrollmentTokens.remove(string(request, "token"));
        if (member == null) {
            return refuse(null, ERROR_NOT_FOUND, "Unknown pairing token");
        }
        JsonObject definition = memberDefinition(member);
        definition.addProperty("defaultCertificate", mDefaultCertificate);
        definition.addProperty("defaultCertificatePass", mDefaultCertificatePassword);
        JsonObject answer = answer(null);
        answer.add("definition", definition);
        answer.add("systemSettings", systemSettings());
        answer.addProperty("lastUpdate", String.valueOf(member.lastUpdate));
        answer.addProperty("websecUrl", getWebsecUrl());
        answer.addProperty("dmzUrl", getDmzUrl());
        return answer;
    }

    // ---- registration

    private JsonObject registerAccount(JsonObject request) {
        JsonObject profileInformation = object(request, "profileInformation");
        JsonObject registeringDevice = object(request, "registeringDevice");
        if (profileInformation == null || registeringDevice == null || string(registeringDevice, "csr") == null) {
            return refuse(null, ERROR_BAD_REQUEST, "profileInformation and registeringDevice.csr are needed");
        }
        Member member = mMembers.get(string(profileInformation, "memberExternalId"));
        if (member == null) {
            return refuse(null, ERROR_NOT_FOUND, "Unknown member " + string(profileInformation, "memberExternalId"));
        }
        Device device = new Device(newId("device"), newSecret());
        String certificate;
        try {
            certificate = mCa.signCsr(string(registeringDevice, "csr"), device.id);
        } catch (GeneralSecurityException | IOException e) {
            certificate = null;
        }
        if (certificate == null) {
            return refuse(null, ERROR_BAD_REQUEST, "registeringDevice.csr is no valid PKCS#10 request");
        }
        device.externalId = string(registeringDevice, "externalId");
        device.androidUid = string(request, "deviceId");
        device.applicationId = string(registeringDevice, "bundleId");
        device.accountId = newId("account");
        mDevices.put(device.id, device);
        Profile profile = newProfile(member, device, profileInformation);

        JsonObject account = new JsonObject();
        account.addProperty("id", device.accountId);
        account.addProperty("externalId", device.androidUid);
        account.addProperty("applicationId", device.applicationId);
        JsonObject deviceJson = new JsonObject();
        deviceJson.addProperty("deviceId", device.id);
        deviceJson.addProperty("externalId", device.externalId);
        deviceJson.addProperty("clientCertificate", certificate);
        deviceJson.addProperty("clientCertificatePassword", device.password);
        JsonObject answer = answer(device);
        answer.addProperty("enrollmentTrackerId", profile.enrollmentTrackerId);
        answer.add("account", account);
        answer.add("device", deviceJson);
        answer.add("profile", profileJson(profile));
        answer.add("authenticationMethods", new JsonObject());
        answer.add("registrationState", registrationState(profile));
        return answer;
    }

    private JsonObject unlockClient(JsonObject request, String peer) {
        Device device = mDevices.get(peer);
        if (device == null) {
            // the locked client presents the default certificate: the device is the one that
            // registered with this Android id
            String androidUid = string(request, "deviceId");
            for (Device candidate : mDevices.values()) {
                if (androidUid != null && androidUid.equals(candidate.androidUid)) {
                    device = candidate;
                }
            }
        }
        if (device == null) {
            return refuse(null, ERROR_DEVICE_NOT_FOUND, "Device not found");
        }
        JsonObject answer = answer(device);
        answer.addProperty("certificatePassword", device.password);
        answer.addProperty("deviceCertificateStatus", "ACTIVATED");
        return answer;
    }

    private JsonObject advanceEnrollment(JsonObject request, Device device) {
        Profile profile = enrolling(request, device);
        if (profile == null || !profile.id.equals(string(request, "profileId"))) {
            return noEnrollment(request, device);
        }
        JsonObject extraValues = object(request, "extraValues");
        if (extraValues != null) {
            profile.externalValues = extraValues;
        }
        JsonObject answer = answer(device);
        answer.add("profile", profileJson(profile));
        answer.add("registrationState", registrationState(profile));
        return answer;
    }

    /**
     * The profile's authentication method is enrolled again: a new enrollment, and the methods it
     * set no longer count.
     */
    private JsonObject reenrollAuthenticationMethod(JsonObject request, Device device) {
        Profile profile = mProfiles.get(string(request, "profileId"));
        if (profile == null || profile.device != device) {
            return refuse(device, ERROR_NOT_FOUND, "No profile " + string(request, "profileId") + " of this device");
        }
        JsonObject profileInformation = object(request, "profileInformation");
        if (profileInformation != null && string(profileInformation, "registrationMode") != null) {
            profile.registrationMode = string(profileInformation, "registrationMode");
        }
        profile.enrollmentTrackerId = newId("enrollment");
        profile.keys.clear();
        JsonObject answer = answer(device);
        answer.addProperty("enrollmentTrackerId", profile.enrollmentTrackerId);
        answer.add("profile", profileJson(profile));
        answer.add("authenticationMethods", new JsonObject());
        return answer;
    }

    /**
     * The enrollment asks for the member's authentication methods that the profile has not set.
     */
    private JsonObject getEnrollmentStatus(JsonObject request, Device device) {
        Profile profile = enrolling(request, device);
        if (profile == null) {
            return noEnrollment(request, device);
        }
        JsonObject methods = new JsonObject();
        for (Map.Entry<String, JsonElement> method : profile.member.authenticationMethods.entrySet()) {
            if (!profile.keys.containsKey(method.getKey())) {
                methods.add(method.getKey(), method.getValue().deepCopy());
            }
        }
        JsonObject answer = answer(device);
        answer.addProperty("enrollmentTrackerId", profile.enrollmentTrackerId);
        answer.add("profile", profileJson(profile));
        answer.add("registrationState", registrationState(profile));
        answer.add("authenticationMethods", methods);
        return answer;
    }

    /**
     * Sets one of the member's authentication methods for the profile: the public key its
     * authenticator signs with, and the PIN for PIN.
     */
    private JsonObject setAuthenticationMethod(JsonObject request, Device device) {
        Profile profile = enrolling(request, device);
        if (profile == null) {
            return noEnrollment(request, device);
        }
        String name = string(request, "name");
        JsonObject data = object(request, "data");
        JsonObject key = data == null ? null : object(data, "authenticatorKey");
        if (!profile.member.authenticationMethods.has(name) || key == null) {
            return refuse(device, ERROR_BAD_REQUEST, "A method of the member and data.authenticatorKey are needed");
        }
        profile.keys.put(name, key);
        if (PIN.equals(name)) {
            profile.pin = string(data, "pin");
        }
        return answer(device);
    }

    /** The profile of this device under the request's enrollment, or null. */
    private Profile enrolling(JsonObject request, Device device) {
        String enrollmentTrackerId = string(request, "enrollmentTrackerId");
        for (Profile profile : device.profiles) {
            if (profile.enrollmentTrackerId.equals(enrollmentTrackerId)) {
                return profile;
            }
        }
        return null;
    }

    private static JsonObject noEnrollment(JsonObject request, Device device) {
        return refuse(device, ERROR_NOT_FOUND, "No enrollment " + string(request, "enrollmentTrackerId") + " of this device");
    }

    /** DeleteProfile: the device's profile with that id goes. */
    private JsonObject deleteProfile(JsonObject request, Device device) {
        Profile profile = mProfiles.get(string(request, "id"));
        if (profile == null || profile.device != device) {
            return refuse(device, ERROR_NOT_FOUND, "Unknown profile " + string(request, "id"));
        }
        mProfiles.remove(profile.id);
        device.profiles.remove(profile);
        device.lastUpdateProfiles = System.currentTimeMillis();
        JsonObject answer = answer(device);
        answer.addProperty("id", profile.id);
        answer.addProperty("loginData", profile.loginData);
        return answer;
    }

    private JsonObject removeDevice(Device device) {
        mDevices.remove(device.id);
        mProfiles.values().removeAll(device.profiles);
        return answer(null);
    }

    private JsonObject getProfiles(Device device) {
        JsonObject answer = answer(device);
        answer.addProperty("lastUpdateMemberProfiles", String.valueOf(device.lastUpdateProfiles));
        answer.add("profiles", profilesJson(device));
        return answer;
    }

    private JsonObject getUpdates(Device device) {
        JsonArray definitions = new JsonArray();
        JsonObject authenticationMethods = new JsonObject();
        long lastUpdateDefinitions = 0;
        for (Member member : devicesMembers(device)) {
            definitions.add(memberDefinition(member));
            lastUpdateDefinitions = Math.max(lastUpdateDefinitions, member.lastUpdate);
            for (Map.Entry<String, JsonElement> method : member.authenticationMethods.entrySet()) {
                authenticationMethods.add(method.getKey(), method.getValue().deepCopy());
            }
        }
        JsonObject answer = answer(device);
        answer.addProperty("lastUpdateMemberDefinitions", String.valueOf(lastUpdateDefinitions));
        answer.add("definitions", definitions);
        answer.addProperty("lastUpdateMemberProfiles", String.valueOf(device.lastUpdateProfiles));
        answer.add("profiles", profilesJson(device));
        answer.add("pushes", takePushes(device));
        answer.addProperty("deviceId", device.id);
        answer.addProperty("lastUpdateSettings", String.valueOf(device.registered));
        answer.add("systemSettings", systemSettings());
        answer.add("authenticationMethods", authenticationMethods);
        answer.addProperty("authenticationMethodsEtag", String.valueOf(device.registered));
        answer.addProperty("currentTime", System.currentTimeMillis());
        answer.addProperty("productVersion", PRODUCT_VERSION);
        return answer;
    }

    private JsonObject getNotifications(Device device) {
        JsonObject answer = answer(device);
        answer.add("pushes", takePushes(device));
        return answer;
    }

    private JsonObject getTranslations(String query, Device device) {
        JsonObject messages = new JsonObject();
        for (String tag : queryParameter(query, "tags").split(",")) {
            Map<String, String> tagMessages = mTranslations.get(tag.trim());
            if (tagMessages != null) {
                for (Map.Entry<String, String> message : tagMessages.entrySet()) {
                    messages.addProperty(message.getKey(), message.getValue());
                }
            }
        }
        JsonObject answer = answer(device);
        answer.add("messages", messages);
        return answer;
    }

    // ---- sessions

    /**
     * A session of the profile offering the methods (none given: those the profile has set, or
     * PIN), each as its own choice with a new random challenge.
     */
    private Session newSession(Profile profile, String transactionText, String mode, String... methods) {
        if (methods.length == 0) {
            methods = profile.keys.isEmpty() ? new String[]{PIN} : profile.keys.keySet().toArray(new String[0]);
        }
        Session session = new Session(UUID.randomUUID().toString(), profile, transactionText, mode);
        for (String method : methods) {
            byte[] challenge = new byte[32];
            mRandom.nextBytes(challenge);
            JsonObject methodChallenge = new JsonObject();
            methodChallenge.addProperty("id", method);
            methodChallenge.addProperty("challenge", Base64.getEncoder().encodeToString(challenge));
            methodChallenge.addProperty("timeout", SESSION_TIMEOUT_MS);
            JsonElement configuration = profile.member.authenticationMethods.get(method);
            if (configuration != null) {
                methodChallenge.add("configuration", configuration.deepCopy());
            }
            JsonArray methodChallenges = new JsonArray();
            methodChallenges.add(methodChallenge);
            JsonObject choice = new JsonObject();
            choice.addProperty("id", newId("choice"));
            choice.addProperty("implicitOption", methods.length == 1);
            choice.add("authenticationMethodChallenges", methodChallenges);
            session.challenges.add(choice);
        }
        mSessions.put(session.id, session);
        return session;
    }

    private JsonObject bindSession(JsonObject request, Device device) {
        String alias = string(request, "sessionAlias");
        Session session = null;
        for (Session candidate : mSessions.values()) {
            if (candidate.id.equals(alias) || (alias != null && alias.equals(candidate.alias))) {
                session = candidate;
            }
        }
        if (session == null) {
            return refuse(device, ERROR_NOT_FOUND, "No session with alias " + alias);
        }
        String profileId = string(request, "profileId");
        if (session.profile.device != device || (profileId != null && findProfile(profileId) != session.profile)) {
            return refuse(device, ERROR_NOT_FOUND, "The session is not for a profile of this device");
        }
        if (session.userPresenceCode != null && !session.userPresenceCode.equals(string(request, "userPresenceCode"))) {
            session.status = "FAILED";
            return refuse(device, ERROR_NOT_AUTHORIZED, "Not the code the requester was shown");
        }
        session.alias = alias;
        session.aliasType = string(request, "sessionAliasType");
        session.extraValues = request.get("extraValues");
        keepContext(session, request);
        return sessionJson(session, device, true);
    }

    private JsonObject getSession(JsonObject request, Device device) {
        Session session = sessionOf(request, device);
        if (session == null) {
            return noSession(request, device);
        }
        return sessionJson(session, device, true);
    }

    private JsonObject getSessionStatus(JsonObject request, Device device) {
        Session session = sessionOf(request, device);
        if (session == null) {
            return noSession(request, device);
        }
        JsonObject answer = answer(device);
        answer.addProperty("sessionId", session.id);
        answer.addProperty("status", session.status());
        return answer;
    }

    private JsonObject chooseAuthentication(JsonObject request, Device device) {
        Session session = sessionOf(request, device);
        if (session == null) {
            return noSession(request, device);
        }
        String choiceId = string(request, "choiceCommandId");
        for (JsonElement choice : session.challenges) {
            if (choice.getAsJsonObject().get("id").getAsString().equals(choiceId)) {
                session.chosen = choice.getAsJsonObject();
                return sessionJson(session, device, true);
            }
        }
        return refuse(device, ERROR_NOT_FOUND, "No authentication choice " + choiceId + " in the session");
    }

    /**
     * The device opens a session for one of its own profiles.
     */
    private JsonObject requestAuthentication(JsonObject request, Device device) {
        Profile profile = findProfile(string(request, "profileExternalId"));
        if (profile == null || profile.device != device || !profile.member.externalId.equals(string(request, "memberExternalId"))) {
            return refuse(device, ERROR_NOT_FOUND, "No profile " + string(request, "profileExternalId") + " of this device");
        }
        Session session = newSession(profile, null, "LOCAL");
        session.authenticationMode = string(request, "authenticationMode");
        return sessionJson(session, device, true);
    }

    private JsonObject authorizeSession(JsonObject request, Device device) {
        Session session = sessionOf(request, device);
        if (session == null) {
            return noSession(request, device);
        }
        String result = string(request, "result");
        if (!"AUTHENTICATED".equals(result) && !"CANCELED".equals(result) && !"FAILED".equals(result)) {
            return refuse(device, ERROR_BAD_REQUEST, "result must be AUTHENTICATED, CANCELED or FAILED");
        }
        if (session.isFinished()) {
            return refuse(device, ERROR_SESSION_FINISHED, "The session is already " + session.status());
        }
        if ("AUTHENTICATED".equals(result)) {
            JsonObject challenge = session.chosen();
            if (challenge == null) {
                return refuse(device, ERROR_BAD_REQUEST, "Choose one of the session's authentications first");
            }
            Map<String, JsonObject> signatures = byAuthenticator(request.get("signatures"));
            for (JsonElement element : challenge.getAsJsonArray("authenticationMethodChallenges")) {
                JsonObject methodChallenge = element.getAsJsonObject();
                String method = string(methodChallenge, "id");
                // the authenticator signs the challenge's text, with the key the profile set for it
                byte[] signed = string(methodChallenge, "challenge").getBytes(StandardCharsets.UTF_8);
                JsonObject key = CERTIFICATE.equals(method)
                        ? certificateKey(session.profile.member, signatures.get(method)) : session.profile.keys.get(method);
                if (!verifies(key, signed, signatures.get(method))
                        || (PIN.equals(method) && !Objects.equals(session.profile.pin, string(request, "pin")))) {
                    session.status = "FAILED";
                    return refuse(device, ERROR_NOT_AUTHORIZED, "The " + method + " authentication is not the one the profile set");
                }
            }
        }
        session.status = result;
        session.authenticationMode = string(request, "authenticationMode");
        keepContext(session, request);
        return sessionJson(session, device, false);
    }

    private Session sessionOf(JsonObject request, Device device) {
        Session session = mSessions.get(string(request, "sessionId"));
        return session == null || session.profile.device != device ? null : session;
    }

    private static JsonObject noSession(JsonObject request, Device device) {
        return refuse(device, ERROR_NOT_FOUND, "No session " + string(request, "sessionId") + " for this device");
    }

    private JsonObject sessionJson(Session session, Device device, boolean authenticating) {
        if (authenticating && "CREATED".equals(session.status())) {
            session.status = "AUTHENTICATING";
        }
        JsonArray challenges = session.challenges;
        if (session.chosen != null) {
            challenges = new JsonArray();
            challenges.add(session.chosen);
        }
        JsonObject answer = answer(device);
        answer.addProperty("sessionId", session.id);
        answer.addProperty("status", session.status());
        answer.addProperty("sessionMode", session.mode);
        answer.addProperty("timeout", SESSION_TIMEOUT_MS);
        answer.addProperty("transactionText", session.transactionText);
        answer.addProperty("profileId", session.profile.id);
        answer.addProperty("profileExternalId", session.profile.externalId);
        answer.addProperty("memberExternalId", session.profile.member.externalId);
        answer.addProperty("sessionAlias", session.alias);
        answer.addProperty("sessionAliasType", session.aliasType);
        answer.add("extraValues", session.extraValues);
        answer.addProperty("authenticationMode", session.authenticationMode);
        answer.add("authenticationChallenges", challenges.deepCopy());
        answer.add("exploiterContext", session.exploiterContext);
        answer.add("userPresenceOptions", session.userPresenceOptions);
        return answer;
    }

    // ---- device context (the settings that ask for it, and what the device sent with a session)

    /** settings added to the environment's systemSettings, by key */
    private final Map<String, String> mSystemSettings = new LinkedHashMap<>();
    /** the context the device last sent with each session: context, location, behaviourData */
    private final Map<String, JsonObject> mSentContexts = new HashMap<>();

    /**
     * A setting of the environment's systemSettings (GetPairingInfo and GetUpdates), as the text
     * the app parses, e.g. locationAttributeFilter = ["countryCode","city"], is-uba-enabled = true.
     */
    public synchronized void setSystemSetting(String key, String value) {
        mSystemSettings.put(key, value);
    }

    /**
     * What the device last sent with the session (RegisterSession, AuthenticationResponse): its
     * "context" (a DeviceContext with its location), and "location" and "behaviourData" of the
     * authorization; null before it sent any.
     */
    public synchronized JsonObject getSentContext(String sessionId) {
        return mSentContexts.get(sessionId);
    }

    private void keepContext(Session session, JsonObject request) {
        JsonObject sent = mSentContexts.computeIfAbsent(session.id, id -> new JsonObject());
        for (String field : new String[]{"context", "location", "behaviourData"}) {
            if (request.has(field) && !request.get(field).isJsonNull()) {
                sent.add(field, request.get(field));
            }
        }
    }

    // ---- push (FCM stand-in: the payload a session's push carries, and the devices' push ids)

    /** the "auth" push of each session openSession opened, as JSON */
    private final Map<String, String> mSessionPushes = new HashMap<>();
    /** the push registration id each device sent (RegisterPushServiceId), by device id */
    private final Map<String, String> mPushServiceIds = new HashMap<>();

    /**
     * The data of the push the session carries (actionName "auth", ts, sessionId, profileId), as
     * a push service hands it to the device; null for a session openSession did not open.
     */
    public synchronized Map<String, String> getPushPayload(String sessionId) {
        String push = mSessionPushes.get(sessionId);
        return push == null ? null : mGson.<Map<String, String>>fromJson(push, new TypeToken<Map<String, String>>() {}.getType());
    }

    /** The push registration id the device of that profile (external id or id) sent last, or null. */
    public synchronized String getPushServiceId(String profileExternalId) {
        Profile profile = findProfile(profileExternalId);
        return profile == null ? null : mPushServiceIds.get(profile.device.id);
    }

    private JsonObject registerPushServiceId(JsonObject request, Device device) {
        mPushServiceIds.put(device.id, string(request, "pushServiceId"));
        return answer(device);
    }

    // ---- JSON of the state

    private JsonObject memberDefinition(Member member) {
        JsonObject definition = new JsonObject();
        definition.addProperty("id", member.id);
        definition.addProperty("externalId", member.externalId);
        definition.addProperty("name", member.externalId);
        definition.addProperty("canRegisterProfile", true);
        definition.add("loginDefinition", member.loginDefinition);
        definition.add("biometricMethods", new JsonArray());
        definition.add("availableBiometricMethods", new JsonArray());
        return definition;
    }

    private JsonObject systemSettings() {
        JsonArray pins = new JsonArray();
        pins.add(mServerPin);
        JsonObject settings = new JsonObject();
        settings.addProperty("serverCertificatePins", mGson.toJson(pins));
        mSystemSettings.forEach(settings::addProperty);
        return settings;
    }

    private Profile newProfile(Member member, Device device, JsonObject profileInformation) {
        Profile profile = new Profile(newId("profile"), member, device);
        profile.loginData = string(profileInformation, "loginData");
        profile.registrationMode = string(profileInformation, "registrationMode");
        profile.externalId = profile.loginData != null && !profile.loginData.isEmpty() ? profile.loginData : profile.id;
        profile.enrollmentTrackerId = newId("enrollment");
        JsonElement biometrics = profileInformation.get("biometrics");
        profile.biometricMethods = biometrics != null && biometrics.isJsonArray() ? biometrics.getAsJsonArray() : new JsonArray();
        mProfiles.put(profile.id, profile);
        device.profiles.add(profile);
        device.lastUpdateProfiles = System.currentTimeMillis();
        return profile;
    }

    private JsonObject profileJson(Profile profile) {
        JsonObject json = new JsonObject();
        json.addProperty("id", profile.id);
        json.add("biometricMethods", mGson.toJsonTree(profile.keys.keySet()));
        json.add("availableBiometricMethods", profile.biometricMethods.deepCopy());
        json.add("requiredBiometricMethods", new JsonArray());
        json.addProperty("displayName", profile.externalId);
        json.addProperty("loginData", profile.loginData);
        json.addProperty("profileExternalId", profile.externalId);
        json.addProperty("memberExternalId", profile.member.externalId);
        json.addProperty("status", "ACTIVE");
        json.add("externalValues", profile.externalValues.deepCopy());
        return json;
    }

    private JsonArray profilesJson(Device device) {
        JsonArray profiles = new JsonArray();
        for (Profile profile : device.profiles) {
            profiles.add(profileJson(profile));
        }
        return profiles;
    }

    private JsonObject registrationState(Profile profile) {
        JsonObject state = new JsonObject();
        state.addProperty("registrationMode", profile.registrationMode);
        state.addProperty("state", "completed");
        return state;
    }

    private List<Member> devicesMembers(Device device) {
        List<Member> members = new ArrayList<>();
        for (Profile profile : device.profiles) {
            if (!members.contains(profile.member)) {
                members.add(profile.member);
            }
        }
        return members;
    }

    private JsonArray takePushes(Device device) {
        JsonArray pushes = new JsonArray();
        for (String push : device.pushes) {
            pushes.add(push);
        }
        device.pushes.clear();
        return pushes;
    }

    private Member member(String externalId) {
        Member member = mMembers.get(externalId);
        if (member == null) {
            member = new Member(newId("member"), externalId);
            mMembers.put(externalId, member);
        }
        return member;
    }

    private Session session(String sessionId) {
        Session session = mSessions.get(sessionId);
        if (session == null) {
            throw new IllegalArgumentException("No session " + sessionId);
        }
        return session;
    }

    private Profile findProfile(String idOrExternalId) {
        Profile found = mProfiles.get(idOrExternalId);
        if (found != null) {
            return found;
        }
        for (Profile profile : mProfiles.values()) {
            if (profile.externalId.equals(idOrExternalId)) {
                found = profile;
            }
        }
        return found;
    }

    /** The base answer: no error, and ACTIVATED when the caller is a known device. */
    private static JsonObject answer(Device device) {
        JsonObject answer = new JsonObject();
        if (device != null) {
            answer.addProperty("deviceStatus", "ACTIVATED");
        }
        JsonObject error = new JsonObject();
        error.addProperty("errorCode", 0);
        answer.add("error", error);
        return answer;
    }

    private static JsonObject refuse(Device device, int errorCode, String description) {
        JsonObject answer = answer(device);
        JsonObject error = answer.getAsJsonObject("error");
        error.addProperty("errorCode", errorCode);
        error.addProperty("errorDescription", description);
        return answer;
    }

    // ---- helpers

    private String newId(String kind) {
        return kind + "-" + mIds.incrementAndGet();
    }

    private String newSecret() {
        byte[] bytes = new byte[18];
        mRandom.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The AuthenticatorSignature objects of a JSON array by their "authenticator". */
    private static Map<String, JsonObject> byAuthenticator(JsonElement array) {
        Map<String, JsonObject> entries = new HashMap<>();
        if (array != null && array.isJsonArray()) {
            for (JsonElement element : array.getAsJsonArray()) {
                entries.put(string(element.getAsJsonObject(), "authenticator"), element.getAsJsonObject());
            }
        }
        return entries;
    }

    /**
     * The key a security key signed with (CERTIFICATE): that of the certificate the signature
     * carries as signer (Base64 DER), when one of the issuers (Base64 DER certificates) of the
     * member's CERTIFICATE configuration signed that certificate; else null.
     */
    private static JsonObject certificateKey(Member member, JsonObject signature) {
        JsonElement configuration = member.authenticationMethods.get(CERTIFICATE);
        if (signature == null || string(signature, "signer") == null || configuration == null || !configuration.isJsonObject()
                || !configuration.getAsJsonObject().has("issuers")) {
            return null;
        }
        try {
            CertificateFactory factory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = (X509Certificate) factory.generateCertificate(
                    new ByteArrayInputStream(Base64.getMimeDecoder().decode(string(signature, "signer"))));
            for (JsonElement issuer : configuration.getAsJsonObject().getAsJsonArray("issuers")) {
                try {
                    certificate.verify(factory.generateCertificate(new ByteArrayInputStream(
                            Base64.getMimeDecoder().decode(issuer.getAsString()))).getPublicKey());
                    certificate.checkValidity();
                } catch (GeneralSecurityException e) {
                    continue;
                }
                JsonObject key = new JsonObject();
                key.addProperty("algorithm", string(signature, "algorithm"));
                key.addProperty("publicKey", Base64.getEncoder().encodeToString(certificate.getPublicKey().getEncoded()));
                return key;
            }
        } catch (GeneralSecurityException | RuntimeException e) {
            return null;
        }
        return null;
    }

    /**
     * Whether the signature (an AuthenticatorSignature, Base64) is one of the data made with the
     * private half of the key (an AuthenticatorKey: Base64 X.509 public key, SHA256withECDSA or
     * SHA256withRSA); a missing or malformed one is not.
     */
    private static boolean verifies(JsonObject key, byte[] data, JsonObject signature) {
        if (key == null || signature == null) {
            return false;
        }
        try {
            String algorithm = string(key, "algorithm");
            PublicKey publicKey = KeyFactory.getInstance(algorithm.endsWith("ECDSA") ? "EC" : "RSA")
                    .generatePublic(new X509EncodedKeySpec(Base64.getMimeDecoder().decode(string(key, "publicKey"))));
            Signature verifier = Signature.getInstance(algorithm);
            verifier.initVerify(publicKey);
            verifier.update(data);
            return verifier.verify(Base64.getMimeDecoder().decode(string(signature, "signature")));
        } catch (GeneralSecurityException | RuntimeException e) {
            return false;
        }
    }

    private static String peerCommonName(HttpsExchange exchange) {
        try {
            Certificate[] chain = exchange.getSSLSession().getPeerCertificates();
            String subject = ((X509Certificate) chain[0]).getSubjectX500Principal().getName();
            for (Rdn rdn : new LdapName(subject).getRdns()) {
                if ("CN".equalsIgnoreCase(rdn.getType())) {
                    return rdn.getValue().toString();
                }
            }
        } catch (SSLPeerUnverifiedException | javax.naming.InvalidNameException e) {
            return null;
        }
        return null;
    }

    private static JsonObject readBody(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        String text = new String(out.toByteArray(), StandardCharsets.UTF_8).trim();
        if (text.isEmpty()) {
            return new JsonObject();
        }
        JsonElement element = JsonParser.parseString(text);
        return element.isJsonObject() ? element.getAsJsonObject() : new JsonObject();
    }

    private static void send(HttpExchange exchange, int status, String json) throws IOException {
        byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    private static String string(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element == null || element.isJsonNull() || !element.isJsonPrimitive() ? null : element.getAsString();
    }

    private static JsonObject object(JsonObject object, String name) {
        JsonElement element = object.get(name);
        return element != null && element.isJsonObject() ? element.getAsJsonObject() : null;
    }

    private static String queryParameter(String rawQuery, String name) {
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0 && pair.substring(0, equals).equals(name)) {
                    try {
                        return URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
                    } catch (UnsupportedEncodingException e) {
                        throw new IllegalStateException(e);
                    }
                }
            }
        }
        return "";
    }

    // ---- state

    private static final class Member {
        final String id;
        final String externalId;
        final long lastUpdate = System.currentTimeMillis();
        JsonElement loginDefinition;
        /** the authentication methods its profiles enrol, with their configuration */
        final JsonObject authenticationMethods = JsonParser.parseString(DEFAULT_AUTHENTICATION_METHODS).getAsJsonObject();

        Member(String id, String externalId) {
            this.id = id;
            this.externalId = externalId;
        }
    }

    private static final class Device {
        final String id;
        final String password;
        final long registered = System.currentTimeMillis();
        final List<Profile> profiles = new ArrayList<>();
        final List<String> pushes = new ArrayList<>();
        String externalId;
        String androidUid;
        String applicationId;
        String accountId;
        long lastUpdateProfiles;

        Device(String id, String password) {
            this.id = id;
            this.password = password;
        }
    }

    private static final class Profile {
        final String id;
        final Member member;
        final Device device;
        String externalId;
        String loginData;
        String registrationMode;
        String enrollmentTrackerId;
        JsonArray biometricMethods;
        JsonObject externalValues = new JsonObject();
        /** the authentication methods it set: their keys (AuthenticatorKey JSON), and the PIN */
        final Map<String, JsonObject> keys = new LinkedHashMap<>();
        String pin;

        Profile(String id, Member member, Device device) {
            this.id = id;
            this.member = member;
            this.device = device;
        }
    }

    private static final class Session {
        final String id;
        final String transactionText;
        final String mode;
        final long opened = System.currentTimeMillis();
        final Profile profile;
        String status = "CREATED";
        String alias;
        String aliasType;
        JsonElement extraValues;
        String authenticationMode;
        /** the choices offered (AuthenticationChallenge JSON), and the one the device chose */
        final JsonArray challenges = new JsonArray();
        JsonObject chosen;
        JsonObject exploiterContext;
        JsonArray userPresenceOptions;
        String userPresenceCode;

        Session(String id, Profile profile, String transactionText, String mode) {
            this.id = id;
            this.profile = profile;
            this.transactionText = transactionText;
            this.mode = mode;
        }

        String status() {
            if (!isFinal(status) && System.currentTimeMillis() - opened > SESSION_TIMEOUT_MS) {
                status = "TIMEOUT";
            }
            return status;
        }

        /** The chosen challenge, or the only one offered. */
        JsonObject chosen() {
            return chosen == null && challenges.size() == 1 ? challenges.get(0).getAsJsonObject() : chosen;
        }

        boolean isFinished() {
            return isFinal(status());
        }

        private static boolean isFinal(String status) {
            return !"CREATED".equals(status) && !"AUTHENTICATING".equals(status);
        }
    }
}
