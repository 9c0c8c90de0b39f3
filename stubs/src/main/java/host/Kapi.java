// Stand-in host: the gateway's API calls under /kapi: a stored API answers a caller with a token given out at login, echoing what it was sent.
package host;

import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * Each /kapi call is answered here. A WsdlRoute answer is sent as it stands. Otherwise the checks
 * run in this order: token, then address, then method, then status. A call that passes gets back a
 * JSON echo of itself, and the stored API is never run. A token counts if this gateway has ever
 * given it out, because expiry is never checked, unlike the platform, whose access tokens lapse.
 */
final class Kapi {

    private Kapi() {
    }

    /** Answers one call: 401 without a known token, 404 for no stored API at that address, 405 for the other method, 403 when disabled. */
    static void serve(HttpExchange exchange) throws IOException {
        Object[] wsdl = WsdlRoute.answer(exchange);
        if (wsdl != null) {
            byte[] xml = wsdl[1].toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders((Integer) wsdl[0], xml.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(xml);
            }
            return;
        }
        String path = exchange.getRequestURI().getPath().substring("/kapi".length());
        String method = exchange.getRequestMethod();
        String body = new String(Meta.readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        int code = 200;
        JSONObject answer = new JSONObject();
        DynamicObject api = find(path);
        if (!Gateway.isAccessToken(exchange.getRequestHeaders().getFirst("accessToken"))) {
            code = 401;
            answer.put("errorCode", "HTTP_UNAUTHORIZED");
            answer.put("message", "unauthorized: no valid accessToken");
        } else if (api == null) {
            code = 404;
            answer.put("errorCode", "Data_NotFound");
            answer.put("message", "no API at " + path);
        } else if (!method.equals("0".equals(api.getString("httpmethod")) ? "GET" : "POST")) {
            code = 405;
            answer.put("errorCode", "Data_Invalid");
            answer.put("message", api.getString("number") + " does not take " + method);
        } else if ("0".equals(api.getString("status"))) {
            code = 403;
            answer.put("errorCode", "Data_Invalid");
            answer.put("message", api.getString("number") + " is disabled");
        } else {
            JSONObject data = new JSONObject(true);
            data.put("api", api.getString("number"));
            data.put("method", method);
            data.put("path", path);
            data.put("query", query(exchange.getRequestURI().getRawQuery()));
            data.put("contentType", exchange.getRequestHeaders().getFirst("Content-Type"));
            data.put("accountId", exchange.getRequestHeaders().getFirst("accountId"));
            data.put("identity", exchange.getRequestHeaders().getFirst("x-acgw-identity"));
            data.put("body", body.isEmpty() ? null : body);
            answer.put("errorCode", "0");
            answer.put("data", data);
        }
        answer.put("status", code == 200);
        byte[] bytes = JSON.toJSONString(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().add("Content-Type", "application/json;charset=utf-8");
        exchange.getResponseHeaders().add("traceId", UUID.randomUUID().toString().replace("-", ""));
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The stored API whose address matches the path, path variables ({x}) standing for one segment. */
    private static DynamicObject find(String path) {
        for (DynamicObject api : Store.find("openapi_apilist")) {
            String url = api.getString("urlformat");
            if (url != null && path.matches(url.replaceAll("\\{[^/}]+\\}", "\\\\E[^/]+\\\\Q").replaceAll("^", "\\\\Q") + "\\E")) {
                return api;
            }
        }
        return null;
    }

    private static JSONObject query(String raw) throws IOException {
        JSONObject q = new JSONObject(true);
        if (raw != null) {
            for (String kv : raw.split("&")) {
                int eq = kv.indexOf('=');
                String k = URLDecoder.decode(eq < 0 ? kv : kv.substring(0, eq), "UTF-8");
                String v = eq < 0 ? "" : URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
                Object old = q.get(k);
                q.put(k, old == null ? v : old + "," + v);
            }
        }
        return q;
    }
}
