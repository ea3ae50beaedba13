/*
 * Stand-in for the licence server that AuthzCore asks for an activation code, which can't be had
 * here. It listens on 127.0.0.1 port 80 (the server's host name points here through stubs/hosts)
 * and refuses every request: {"status":0,"data":""}. It prints and keeps what it was asked.
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LicenceServer {
    public static final String PATH = "/mdm/services/app-api/app/auth/get/license";
    private static final byte[] REFUSAL = "{\"status\":0,\"data\":\"\"}".getBytes(StandardCharsets.UTF_8);

    private final List<String> requests = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public void start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
        server.createContext(PATH, this::refuse);
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** Each request as "device-id=…; signature=…; query=…". */
    public List<String> requests() {
        return requests;
    }

    private void refuse(HttpExchange exchange) throws IOException {
        String request = "device-id=" + exchange.getRequestHeaders().getFirst("device-id")
                + "; signature=" + exchange.getRequestHeaders().getFirst("signature")
                + "; query=" + exchange.getRequestURI().getRawQuery();
        System.out.println("LicenceServer refused: " + request);
        requests.add(request);
        exchange.sendResponseHeaders(200, REFUSAL.length);
        try (OutputStream body = exchange.getResponseBody()) {
            body.write(REFUSAL);
        }
    }
}
