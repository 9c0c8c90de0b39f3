// Stand-in for the platform: plain HTTP calls.
package kd.bos.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import host.Meta;

public class HttpClientUtils {

    /** POSTs the JSON body; the response body, whatever the status. */
    public static String postjson(String url, Map<String, String> headers, String json, int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestMethod("POST");
        c.setConnectTimeout(connectTimeout);
        c.setReadTimeout(readTimeout);
        c.setDoOutput(true);
        if (headers != null) {
            headers.forEach(c::setRequestProperty);
        }
        try (OutputStream out = c.getOutputStream()) {
            out.write(json.getBytes(StandardCharsets.UTF_8));
        }
        InputStream in = c.getResponseCode() >= 400 ? c.getErrorStream() : c.getInputStream();
        try (InputStream body = in) {
            return body == null ? null : new String(Meta.readAll(body), StandardCharsets.UTF_8);
        } finally {
            c.disconnect();
        }
    }
}
