/*
 * Computes an HMAC-SHA256 signature over the request's sign info with a shared key and returns it
 * Base64-encoded.
 */
package kd.bos.openapi.base.security.api.impl;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;

public class ApiSecurityServiceImpl implements ApiSecurityService {

    @Override
    public String signingBySha256(String key, SignInfoDto signInfo) {
        // The auth type, time, nonce and content are joined by newlines, in this order, to form
        // the signed text.
        String text = signInfo.getAuthType() + "\n" + signInfo.getDateTime() + "\n" + signInfo.getSignatureNonce()
            + "\n" + signInfo.getContent();
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(String.valueOf(key).getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return Base64.getEncoder().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            // The checked crypto exception is rethrown unchecked.
            throw new IllegalStateException(e);
        }
    }
}
