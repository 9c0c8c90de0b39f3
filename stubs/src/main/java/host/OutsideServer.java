// Stand-in host: the outside servers the code calls over HTTP, on one loopback port; their URLs are settings.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class OutsideServer {

    /** What a route answers: a status and a body. */
    public static final class Answer {
        final int status;
        final String body;

        public Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    /** A route: the request's headers (names in lower case) and body give the answer. */
    public interface Route {
        Answer answer(Map<String, String> headers, String body) throws Exception;
    }

    private static final Map<String, Route> ROUTES = new LinkedHashMap<>();

    /** The settings that hold a server's base URL, set to this server unless given. */
    private static final String[] URL_SETTINGS = {ResourceCloud.URL_SETTING};

    static {
        ResourceCloud.routes(ROUTES);
    }

    private static String url;

    private OutsideServer() {
    }

    /** Starts the server once (its threads are daemons) and points the URL settings not yet set at it. */
    public static synchronized String start() {
        if (url == null) {
            HttpServer[] made = new HttpServer[1];
            Thread starter = new Thread(() -> made[0] = startServer());
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            if (made[0] == null) {
                throw new IllegalStateException("the stand-in server did not start");
            }
            url = "http://127.0.0.1:" + made[0].getAddress().getPort() + "/";
        }
        for (String key : URL_SETTINGS) {
            if (Settings.get(key) == null) {
                Settings.set(key, url);
            }
        }
        return url;
    }

    private static HttpServer startServer() {
        try {
            HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.createContext("/", OutsideServer::handle);
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "outside-server");
                t.setDaemon(true);
                return t;
            }));
            server.start();
            return server;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void handle(HttpExchange exchange) throws IOException {
        Answer answer;
        try {
            Route route = ROUTES.get(exchange.getRequestURI().getPath());
            if (route == null) {
                answer = new Answer(404, "no such page: " + exchange.getRequestURI().getPath());
            } else {
                Map<String, String> headers = new LinkedHashMap<>();
                for (Map.Entry<String, java.util.List<String>> h : exchange.getRequestHeaders().entrySet()) {
                    headers.put(h.getKey().toLowerCase(), h.getValue().get(0));
                }
                String body = new String(Meta.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                answer = route.answer(headers, body);
            }
        } catch (Exception e) {
            answer = new Answer(500, "server error: " + e);
        }
        byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", answer.body.startsWith("{") ? "application/json" : "text/plain");
        try {
            exchange.sendResponseHeaders(answer.status, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        } catch (IOException e) {
            // the caller gave up waiting (a read timeout)
        } finally {
            exchange.close();
        }
    }
}
