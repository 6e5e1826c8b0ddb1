/*
 * STAND-IN for the licence server of the biometric SDK's licence enforcement (LicensingManager,
 * LicensingServiceApi: device registration, licence fetch and usage quota reports under
 * /api/devices/licenses). No licence server exists here, so this one always refuses: it answers
 * every call with its refusal status, 403 (not entitled) unless a test sets another with
 * setRefusal (401 for a device it doesn't know, 500 for a server error), and issues nothing.
 * Plain HTTP on 127.0.0.1 on a free port: the client checks a TLS server against the system CAs,
 * which stays in force, so a TLS stand-in would only fail its handshake. The application's
 * meta-data com.drateria.sdk.LICENSING_HOST_URL points the SDK at getUrl(). It keeps each request
 * it received ("METHOD path body") for getRequests().
 */
package stubs.licensing;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class LicensingStandInServer {

    private final HttpServer mServer;
    private final List<String> mRequests = new ArrayList<>();
    private volatile int mRefusal = 403;

    private LicensingStandInServer() throws IOException {
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/api/devices/licenses", this::refuse);
        mServer.start();
    }

    public static LicensingStandInServer start() throws IOException {
        return new LicensingStandInServer();
    }

    public String getUrl() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The HTTP status every call is refused with from now on: a refusal (4xx or 5xx) only. */
    public void setRefusal(int status) {
        if (status < 400 || status > 599) {
            throw new IllegalArgumentException("Not a refusal: " + status);
        }
        mRefusal = status;
    }

    public synchronized List<String> getRequests() {
        return new ArrayList<>(mRequests);
    }

    public void stop() {
        mServer.stop(0);
    }

    private void refuse(HttpExchange exchange) throws IOException {
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        try (InputStream in = exchange.getRequestBody()) {
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
        }
        synchronized (this) {
            mRequests.add(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " "
                    + new String(body.toByteArray(), StandardCharsets.UTF_8));
        }
        exchange.sendResponseHeaders(mRefusal, -1);
        exchange.close();
    }
}
