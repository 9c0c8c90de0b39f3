package kd.bos.openapi.base.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * HMAC signatures of request texts.
 */
public class ShaSignUtils {

    private ShaSignUtils() {
    }

    /**
     * HMAC-SHA256 of the UTF-8 data under the UTF-8 key, in lower-case hex. An empty key is refused.
     */
    public static String HMACSHA256StrByKey(String data, String key) throws GeneralSecurityException {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        StringBuilder hex = new StringBuilder();
        for (byte b : mac.doFinal(data.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
