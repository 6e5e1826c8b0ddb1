/*
 * STAND-IN for the demo bank's server, a host that isn't here. A plain HTTP server on 127.0.0.1
 * (its address goes into the environment's "demo-bank-url" setting) answering the endpoints
 * app.banking.BankEndpoints names: /rest/Mobile/getAccountInfo lists the accounts held for the
 * username, /rest/Mobile/transfer moves the amount between two of them. State lives in memory.
 * What tests call: start(), getUrl(), addAccount(username, number, name, balance), getBalance(number),
 * stop().
 */
package stubs.bank;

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
import java.util.LinkedHashMap;
import java.util.Map;

public final class BankStandIn {

    private final HttpServer mServer;
    private final Map<String, Map<String, JsonObject>> mAccounts = new LinkedHashMap<>();

    private BankStandIn() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/rest/Mobile/getAccountInfo", this::getAccountInfo);
        mServer.createContext("/rest/Mobile/transfer", this::transfer);
    }

    public static BankStandIn start() throws IOException {
        BankStandIn bank = new BankStandIn();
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

    private synchronized void transfer(HttpExchange exchange) throws IOException {
        JsonObject request = read(exchange);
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
