/*
 * Performs a blocking HTTP GET: the parameters are added to the URL's query, the headers set, and
 * the request sent through a client created and closed for this one call. The body is read as
 * UTF-8 text. A non-2xx status, an I/O error or a malformed URL ends as an unchecked
 * OpenApiException with code HTTP_INTERNAL_ERROR, so callers get no checked exceptions.
 */
package kd.bos.openapi.base.util;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.util.EntityUtils;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;

/**
 * HTTP calls of the open platform.
 */
public class HttpClientOpenUtils {

    private HttpClientOpenUtils() {
    }

    /**
     * GETs the URL with those headers and query parameters (either may be null) and returns the
     * body as UTF-8 text; a status other than 2xx or a failed call throws.
     */
    public static String get(String url, Map<String, String> headers, Map<String, String> params) {
        try (CloseableHttpClient client = HttpClients.createDefault()) {
            URIBuilder uri = new URIBuilder(url);
            if (params != null) {
                // addParameter appends, so a query already in the url is kept and a repeated name
                // is sent twice.
                params.forEach(uri::addParameter);
            }
            HttpGet get = new HttpGet(uri.build());
            if (headers != null) {
                headers.forEach(get::setHeader);
            }
            try (CloseableHttpResponse response = client.execute(get)) {
                int status = response.getStatusLine().getStatusCode();
                // A response with no entity reads as empty text.
                String body = response.getEntity() == null ? "" : EntityUtils.toString(response.getEntity(), StandardCharsets.UTF_8);
                // Integer division keeps the hundreds digit: 204 gives 2 and passes, while 302 or
                // 404 throw with the status and body in the message.
                if (status / 100 != 2) {
                    throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "GET " + url + " failed: " + status + " " + body);
                }
                return body;
            }
        } catch (IOException | java.net.URISyntaxException e) {
            throw new OpenApiException(e, ApiErrorCode.HTTP_INTERNAL_ERROR, "GET " + url + " failed: " + e.getMessage());
        }
    }
}
