/*
 * STAND-IN for the demo bank's server, a host that isn't here. A plain HTTP server on 127.0.0.1
 * (its address goes into the environment's "demo-bank-url" setting) answering the endpoints
 * app.banking.BankEndpoints names: /rest/Mobile/getAccountInfo lists the accounts held for the
 * username; /rest/Mobile/authenticate opens a session for the profile its device data names on the
 * product server's stand-in and hands out the session's challenge as the message the device signs;
 * /rest/Mobile/verify has that server authorize the session with the device's authentication code
 * and answers the behaviour results; /rest/Mobile/transfer moves the amount between two of the
 * user's accounts, once per approved session. The behaviour results are the stand-in's own
 * measure of what the code carried, not a behaviour model: the motion score is the share of the six
 * motion series that hold samples, the context score the share of the device context's fields
 * that are set. State lives in memory.
 * What tests call: start(server), getUrl(), addAccount(username, number, name, balance),
 * getBalance(number), stop().
 */
package stubs.bank;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import stubs.server.StandInServer;

public final class BankStandIn {

    private static final String[] MOTION_SERIES = {
            "attitude", "rotationRate", "gravity", "acceleration", "magneticField", "linearAcceleration"};

    private final HttpServer mServer;
    private final StandInServer mProductServer;
    private final Map<String, Map<String, JsonObject>> mAccounts = new LinkedHashMap<>();
    /** the user each opened session is for, and the users with an approved session not used yet */
    private final Map<String, String> mSessionUsers = new HashMap<>();
    private final Set<String> mApproved = new HashSet<>();

    private BankStandIn(StandInServer productServer) throws IOException {
        mProductServer = productServer;
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/rest/Mobile/getAccountInfo", this::getAccountInfo);
        mServer.createContext("/rest/Mobile/authenticate", this::authenticate);
        mServer.createContext("/rest/Mobile/verify", this::verify);
        mServer.createContext("/rest/Mobile/transfer", this::transfer);
    }

    public static BankStandIn start(StandInServer productServer) throws IOException {
        BankStandIn bank = new BankStandIn(productServer);
        bank.mServer.start();
        return bank;
    }

    public void stop() {
        mServer.stop(0);
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort();
    }

    public synchronized void addAccount(String username, String number, String name, String balance) {
        JsonObject account = new JsonObject();
        account.addProperty("ID", number);
        account.addProperty("Number", number);
        account.addProperty("Name", name);
        account.addProperty("Currency", "USD");
        account.addProperty("Ballance", balance);
        mAccounts.computeIfAbsent(username, u -> new LinkedHashMap<>()).put(number, account);
    }

    public synchronized String getBalance(String number) {
        for (Map<String, JsonObject> accounts : mAccounts.values()) {
            if (accounts.containsKey(number)) {
                return accounts.get(number).get("Ballance").getAsString();
            }
        }
        return null;
    }

    private synchronized void getAccountInfo(HttpExchange exchange) throws IOException {
        JsonObject request = read(exchange);
        JsonObject accounts = new JsonObject();
        Map<String, JsonObject> held = mAccounts.get(request.get("username").getAsString());
        if (held != null) {
            for (Map.Entry<String, JsonObject> entry : held.entrySet()) {
                accounts.add(entry.getKey(), entry.getValue());
            }
        }
        JsonObject response = new JsonObject();
        response.add("accounts", accounts);
        reply(exchange, response);
    }

    private synchronized void authenticate(HttpExchange exchange) throws IOException {
        JsonObject deviceData = JsonParser.parseString(read(exchange).get("deviceData").getAsString()).getAsJsonObject();
        String username = deviceData.get("profileExternalId").getAsString();
        String sessionId = mProductServer.openSession(username, "Demo bank: approve a transfer");
        mSessionUsers.put(sessionId, username);
        JsonObject response = new JsonObject();
        response.addProperty("sessionId", sessionId);
        response.addProperty("bopsSessionResponse", mProductServer.getSessionChallenge(sessionId));
        reply(exchange, response);
    }

    private synchronized void verify(HttpExchange exchange) throws IOException {
        JsonObject request = read(exchange);
        String sessionId = request.get("sessionId").getAsString();
        JsonElement code = request.get("veridiumAuthenticationCode");
        String status = code == null || code.isJsonNull() || !mSessionUsers.containsKey(sessionId)
                ? "FAILED" : mProductServer.authorizeWithCode(sessionId, code.getAsString());
        JsonObject response = new JsonObject();
        response.addProperty("status", status);
        response.addProperty("sessionId", sessionId);
        response.addProperty("bopsSessionId", sessionId);
        if ("AUTHENTICATED".equals(status)) {
            mApproved.add(mSessionUsers.remove(sessionId));
            JsonObject sent = JsonParser.parseString(code.getAsString()).getAsJsonObject();
            JsonObject identityToken = new JsonObject();
            identityToken.add("ubaOutput", motionResult(sent.get("behaviourData")));
            identityToken.add("ubaContextOutput", contextResult(sent.get("context")));
            response.add("identityToken", identityToken);
        } else {
            JsonObject error = new JsonObject();
            error.addProperty("errorCode", 401);
            error.addProperty("errorDescription", "The transfer was not approved");
            response.add("error", error);
        }
        reply(exchange, response);
    }

    private static JsonObject motionResult(JsonElement behaviourData) {
        int recorded = 0;
        if (behaviourData != null && behaviourData.isJsonObject()) {
            for (String series : MOTION_SERIES) {
                JsonElement data = behaviourData.getAsJsonObject().get(series);
                if (data != null && data.isJsonObject() && data.getAsJsonObject().has("timestamps")
                        && data.getAsJsonObject().getAsJsonArray("timestamps").size() > 0) {
                    recorded++;
                }
            }
        }
        return result("MOTION", recorded, MOTION_SERIES.length, "No motion data");
    }

    private static JsonObject contextResult(JsonElement context) {
        int set = 0;
        int fields = 0;
        if (context != null && context.isJsonObject()) {
            for (Entry<String, JsonElement> field : context.getAsJsonObject().entrySet()) {
                fields++;
                set += field.getValue().isJsonNull() ? 0 : 1;
            }
        }
        return result("CONTEXT", set, fields, "No context data");
    }

    /** A behaviour result (the fields of UserBehaviourOutput) scoring the share of the inputs present. */
    private static JsonObject result(String resolveType, int present, int expected, String missing) {
        JsonObject result = new JsonObject();
        result.addProperty("resolveType", resolveType);
        if (present == 0) {
            result.addProperty("answer", 0);
            result.addProperty("errorMessage", missing);
            return result;
        }
        double score = (double) present / expected;
        result.addProperty("answer", 1);
        result.addProperty("answerConfidence", score >= 0.5 ? "HIGH" : "LOW");
        result.addProperty("score", score);
        return result;
    }

    private synchronized void transfer(HttpExchange exchange) throws IOException {
        JsonObject request = read(exchange);
        if (!mApproved.remove(request.get("username").getAsString())) {
            exchange.sendResponseHeaders(403, -1);
            exchange.close();
            return;
        }
        Map<String, JsonObject> held = mAccounts.get(request.get("username").getAsString());
        JsonObject payer = held.get(request.get("payerAccount").getAsString());
        JsonObject payee = held.get(request.get("payeeAccount").getAsString());
        BigDecimal amount = request.get("amount").getAsBigDecimal();
        payer.addProperty("Ballance", new BigDecimal(payer.get("Ballance").getAsString()).subtract(amount).toPlainString());
        payee.addProperty("Ballance", new BigDecimal(payee.get("Ballance").getAsString()).add(amount).toPlainString());
        reply(exchange, new JsonObject());
    }

    private static JsonObject read(HttpExchange exchange) throws IOException {
        return JsonParser.parseReader(new InputStreamReader(exchange.getRequestBody(), StandardCharsets.UTF_8))
                .getAsJsonObject();
    }

    private static void reply(HttpExchange exchange, JsonObject body) throws IOException {
        byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
