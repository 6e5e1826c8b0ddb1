/*
 * STAND-IN for the product's own authentication server (pairing, registration, profiles,
 * translations, notifications, sessions), which is a sign-in service and isn't rebuilt here.
 * A plain server on 127.0.0.1 with two listeners on free ports: "websec" (HTTPS, mutual TLS with
 * a small CA made at start) and "dmz" (plain HTTP, the pairing calls only). It answers the calls
 * that the client (com.drateria.sdk.client) sends, from what it received, with the JSON field
 * names of the client's response classes. Its licence call always refuses. State lives in memory
 * only. Tests and the program's start begin it with StandInServer.start().
 */
package stubs.server;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;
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
    public static final int ERROR_LICENSE_REFUSED = 403;
    public static final int ERROR_NOT_FOUND = 404;
    public static final int ERROR_SESSION_FINISHED = 409;
    public static final int ERROR_DEVICE_NOT_FOUND = 118;

    private static final String DEFAULT_CERTIFICATE_CN = "default";
    /** the version GetUpdates reports (from 3.6 on, the app sends no separate UpdateDevice) */
    private static final String PRODUCT_VERSION = "3.6.0";
    private static final long SESSION_TIMEOUT_MS = 5L * 60 * 1000;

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
     * A pairing token (Base64 of the PairingToken JSON) for the member, with a new enrollment token;
     * its dmzURL is this stand-in. The member is made on its first token.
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
        Member member = mMembers.get(memberExternalId);
        if (member == null) {
            member = new Member(newId("member"), memberExternalId);
            mMembers.put(memberExternalId, member);
        }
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
     * GetUpdates). Answers the session id.
     */
    public synchronized String openSession(String profileExternalId, String transactionText) {
        Profile profile = findProfile(profileExternalId);
        if (profile == null) {
            throw new IllegalArgumentException("No profile registered with external id " + profileExternalId);
        }
        Session session = new Session(UUID.randomUUID().toString(), profile, transactionText, "PUSH");
        mSessions.put(session.id, session);
        JsonObject push = new JsonObject();
        push.addProperty("actionName", "auth");
        push.addProperty("ts", String.valueOf(System.currentTimeMillis()));
        push.addProperty("sessionId", session.id);
        push.addProperty("profileId", profile.id);
        profile.device.pushes.add(mGson.toJson(push));
        return session.id;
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
            case "/rest/api/GeneratePairingQR":
                return generatePairingQr(request);
            default:
                return null;
        }
    }

    private JsonObject answerWebsec(String path, String query, JsonObject request, String peer) {
        switch (path) {
            case "/rest/api/GetPairingInfo":
                return getPairingInfo(request);
            case "/rest/api/GeneratePairingQR":
                return generatePairingQr(request);
            case "/enterprise/test":
                return answer(mDevices.get(peer));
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
        switch (path) {
            case "/enterprise/RegisterProfile":
            case "/enterprise/GetProfiles":
            case "/enterprise/GetUpdates":
            case "/enterprise/GetNotifications":
            case "/i18n/messages":
            case "/enterprise/RegisterSession":
            case "/enterprise/GetSession":
            case "/enterprise/GetSessionStatus":
            case "/enterprise/AuthenticationResponse":
                if (device == null) {
                    return refuse(null, ERROR_DEVICE_NOT_FOUND, "Device not found for the client certificate");
                }
                break;
            default:
                return null;
        }
        switch (path) {
            case "/enterprise/RegisterProfile":
                return registerProfile(request, device);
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
            default:
                return authorizeSession(request, device);
        }
    }

    // ---- pairing

    private JsonObject getPairingInfo(JsonObject request) {
        Member member = mEnrollmentTokens.get(string(request, "token"));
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

    private JsonObject generatePairingQr(JsonObject request) {
        String memberExternalId = string(request, "memberDefinitionExtId");
        if (memberExternalId == null || !mMembers.containsKey(memberExternalId)) {
            return refuse(null, ERROR_NOT_FOUND, "Unknown member definition");
        }
        String token = issuePairingToken(memberExternalId);
        JsonObject answer = answer(null);
        answer.addProperty("QR", qrPng(token));
        answer.addProperty("token", token);
        answer.addProperty("URL", getDmzUrl() + "/pairing?token=" + urlEncode(token));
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

    private JsonObject registerProfile(JsonObject request, Device device) {
        JsonObject profileInformation = object(request, "profileInformation");
        if (profileInformation == null) {
            return refuse(device, ERROR_BAD_REQUEST, "profileInformation is needed");
        }
        Member member = mMembers.get(string(profileInformation, "memberExternalId"));
        if (member == null) {
            return refuse(device, ERROR_NOT_FOUND, "Unknown member " + string(profileInformation, "memberExternalId"));
        }
        Profile profile = newProfile(member, device, profileInformation);
        JsonObject answer = answer(device);
        answer.addProperty("enrollmentTrackerId", profile.enrollmentTrackerId);
        answer.add("profile", profileJson(profile));
        answer.add("authenticationMethods", new JsonObject());
        answer.add("registrationState", registrationState(profile));
        return answer;
    }

    private JsonObject getProfiles(Device device) {
        JsonObject answer = answer(device);
        answer.addProperty("lastUpdateMemberProfiles", String.valueOf(device.lastUpdateProfiles));
        answer.add("profiles", profilesJson(device));
        return answer;
    }

    private JsonObject getUpdates(Device device) {
        JsonArray definitions = new JsonArray();
        long lastUpdateDefinitions = 0;
        for (Member member : devicesMembers(device)) {
            definitions.add(memberDefinition(member));
            lastUpdateDefinitions = Math.max(lastUpdateDefinitions, member.lastUpdate);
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
        answer.add("authenticationMethods", new JsonObject());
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
        session.alias = alias;
        session.aliasType = string(request, "sessionAliasType");
        session.extraValues = request.get("extraValues");
        return sessionJson(session, device, true);
    }

    private JsonObject getSession(JsonObject request, Device device) {
        Session session = mSessions.get(string(request, "sessionId"));
        if (session == null || session.profile.device != device) {
            return refuse(device, ERROR_NOT_FOUND, "No session " + string(request, "sessionId") + " for this device");
        }
        return sessionJson(session, device, true);
    }

    private JsonObject getSessionStatus(JsonObject request, Device device) {
        Session session = mSessions.get(string(request, "sessionId"));
        if (session == null || session.profile.device != device) {
            return refuse(device, ERROR_NOT_FOUND, "No session " + string(request, "sessionId") + " for this device");
        }
        JsonObject answer = answer(device);
        answer.addProperty("sessionId", session.id);
        answer.addProperty("status", session.status());
        return answer;
    }

    private JsonObject authorizeSession(JsonObject request, Device device) {
        Session session = mSessions.get(string(request, "sessionId"));
        if (session == null || session.profile.device != device) {
            return refuse(device, ERROR_NOT_FOUND, "No session " + string(request, "sessionId") + " for this device");
        }
        String result = string(request, "result");
        if (!"AUTHENTICATED".equals(result) && !"CANCELED".equals(result) && !"FAILED".equals(result)) {
            return refuse(device, ERROR_BAD_REQUEST, "result must be AUTHENTICATED, CANCELED or FAILED");
        }
        if (session.isFinished()) {
            return refuse(device, ERROR_SESSION_FINISHED, "The session is already " + session.status());
        }
        session.status = result;
        session.authenticationMode = string(request, "authenticationMode");
        return sessionJson(session, device, false);
    }

    private JsonObject sessionJson(Session session, Device device, boolean authenticating) {
        if (authenticating && "CREATED".equals(session.status())) {
            session.status = "AUTHENTICATING";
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
        return answer;
    }

    // ---- JSON of the state

    private JsonObject memberDefinition(Member member) {
        JsonObject definition = new JsonObject();
        definition.addProperty("id", member.id);
        definition.addProperty("externalId", member.externalId);
        definition.addProperty("name", member.externalId);
        definition.addProperty("canRegisterProfile", true);
        definition.add("biometricMethods", new JsonArray());
        definition.add("availableBiometricMethods", new JsonArray());
        return definition;
    }

    private JsonObject systemSettings() {
        JsonArray pins = new JsonArray();
        pins.add(mServerPin);
        JsonObject settings = new JsonObject();
        settings.addProperty("serverCertificatePins", mGson.toJson(pins));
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
        json.add("biometricMethods", profile.biometricMethods.deepCopy());
        json.add("availableBiometricMethods", profile.biometricMethods.deepCopy());
        json.add("requiredBiometricMethods", new JsonArray());
        json.addProperty("displayName", profile.externalId);
        json.addProperty("loginData", profile.loginData);
        json.addProperty("profileExternalId", profile.externalId);
        json.addProperty("memberExternalId", profile.member.externalId);
        json.addProperty("status", "ACTIVE");
        json.add("externalValues", new JsonObject());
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

    private static String urlEncode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    /** A PNG of the QR code of the text, Base64 (standard). */
    private static String qrPng(String text) {
        try {
            BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 256, 256);
            BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            for (int y = 0; y < matrix.getHeight(); y++) {
                for (int x = 0; x < matrix.getWidth(); x++) {
                    image.setRGB(x, y, matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF);
                }
            }
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(image, "png", out);
            return Base64.getEncoder().encodeToString(out.toByteArray());
        } catch (WriterException | IOException e) {
            throw new IllegalStateException("Could not draw the QR code", e);
        }
    }

    // ---- state

    private static final class Member {
        final String id;
        final String externalId;
        final long lastUpdate = System.currentTimeMillis();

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

        boolean isFinished() {
            return isFinal(status());
        }

        private static boolean isFinal(String status) {
            return !"CREATED".equals(status) && !"AUTHENTICATING".equals(status);
        }
    }
}
