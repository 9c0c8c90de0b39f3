// Stand-in host: the platform's gateway on a loopback port: app token and login, checked against the stored data; the resource cloud's routes.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.function.Function;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpServer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.login.utils.LoginUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.util.PasswordEncryptUtil;

public final class Gateway {

    private static final long TOKEN_MILLIS = 2 * 3600 * 1000L;

    private static final Map<String, Function<JSONObject, JSONObject>> ROUTES = new ConcurrentHashMap<>();

    /** App tokens given out, and the app number each stands for. */
    private static final Map<String, String> APP_TOKENS = new ConcurrentHashMap<>();

    /** Access tokens given out at login; the API calls under /kapi must carry one. */
    private static final java.util.Set<String> ACCESS_TOKENS = ConcurrentHashMap.newKeySet();

    /** A route that reads the request's headers (names in lower case) and its raw body. */
    public interface RawRoute {
        JSONObject answer(Map<String, String> headers, String body) throws Exception;
    }

    private static final Map<String, RawRoute> RAW_ROUTES = new ConcurrentHashMap<>();

    private static HttpServer server;

    static {
        ROUTES.put("/api/getAppToken.do", Gateway::appToken);
        ROUTES.put("/api/login.do", Gateway::login);
        ResourceCloud.routes();
    }

    private Gateway() {
    }

    /** The gateway's base URL; it starts on first use. */
    public static synchronized String url() {
        if (server == null) {
            try {
                server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            } catch (IOException e) {
                throw new IllegalStateException("gateway failed to start", e);
            }
            server.createContext("/", exchange -> {
                Function<JSONObject, JSONObject> route = ROUTES.get(exchange.getRequestURI().getPath());
                RawRoute raw = RAW_ROUTES.get(exchange.getRequestURI().getPath());
                if (route == null && raw == null && exchange.getRequestURI().getPath().startsWith("/kapi/")) {
                    Kapi.serve(exchange);
                    return;
                }
                String body = new String(Meta.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
                JSONObject answer;
                if (raw != null) {
                    Map<String, String> headers = new java.util.HashMap<>();
                    exchange.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.get(0)));
                    try {
                        answer = raw.answer(headers, body);
                    } catch (Exception e) {
                        answer = fail(e.toString());
                    }
                } else {
                    answer = route == null ? fail("no such path") : route.apply(body.isEmpty() ? new JSONObject() : JSON.parseObject(body));
                }
                byte[] bytes = answer.toJSONString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
                exchange.sendResponseHeaders(route == null && raw == null ? 404 : 200, bytes.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(bytes);
                }
            });
            // daemon threads, so a slow answer holds no other call and the host can end
            server.setExecutor(Executors.newCachedThreadPool(r -> {
                Thread t = new Thread(r, "gateway");
                t.setDaemon(true);
                return t;
            }));
            Thread starter = new Thread(server::start);
            starter.setDaemon(true);
            starter.start();
            try {
                starter.join();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves a path with a handler of the headers and raw body. */
    public static void rawRoute(String path, RawRoute handler) {
        RAW_ROUTES.put(path, handler);
    }

    /** Serves a path with a JSON handler. */
    public static void route(String path, Function<JSONObject, JSONObject> handler) {
        ROUTES.put(path, handler);
    }

    private static JSONObject fail(String message) {
        JSONObject o = new JSONObject();
        o.put("status", false);
        o.put("message", message);
        return o;
    }

    private static JSONObject ok(JSONObject data) {
        JSONObject o = new JSONObject();
        o.put("status", true);
        o.put("data", data);
        return o;
    }

    /** An enabled app whose stored secret hash matches the secret sent. */
    private static JSONObject appToken(JSONObject req) {
        List<DynamicObject> apps = Store.find("third_app", new QFilter("number", "=", req.getString("appId")));
        if (apps.isEmpty()) {
            return fail("app not found: " + req.getString("appId"));
        }
        DynamicObject app = apps.get(0);
        if (!app.getBoolean("enable")) {
            return fail("app is disabled");
        }
        String salt = LoginUtils.getCorrectUserIDSalt(String.valueOf(app.getPkValue()));
        if (!PasswordEncryptUtil.checkPasswordWithSalt(salt, req.getString("appSecuret"), app.getString("syspwd"))) {
            return fail("wrong app secret");
        }
        String token = UUID.randomUUID().toString();
        APP_TOKENS.put(token, app.getString("number"));
        JSONObject data = new JSONObject();
        data.put("app_token", token);
        data.put("expire_time", System.currentTimeMillis() + TOKEN_MILLIS);
        return ok(data);
    }

    /** A known app token and a user with that phone. */
    private static JSONObject login(JSONObject req) {
        if (!APP_TOKENS.containsKey(String.valueOf(req.getString("apptoken")))) {
            return fail("invalid app token");
        }
        if (Store.find("bos_user", new QFilter("phone", "=", req.getString("user"))).isEmpty()) {
            return fail("user not found: " + req.getString("user"));
        }
        JSONObject data = new JSONObject();
        data.put("access_token", UUID.randomUUID().toString());
        ACCESS_TOKENS.add(data.getString("access_token"));
        data.put("expire_time", System.currentTimeMillis() + TOKEN_MILLIS);
        return ok(data);
    }

    /** Whether the gateway gave out that access token. */
    public static boolean isAccessToken(String token) {
        return token != null && ACCESS_TOKENS.contains(token);
    }
}
