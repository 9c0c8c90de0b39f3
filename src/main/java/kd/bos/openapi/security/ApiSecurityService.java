package kd.bos.openapi.security;

import kd.bos.openapi.security.model.SignInfoDto;

/**
 * Signing of API requests.
 */
public interface ApiSecurityService {

    /**
     * The HMAC-SHA256 of the signed text with the key, Base64-encoded. The signed text is the auth
     * type, date time, nonce and content, one a line.
     */
    String signingBySha256(String key, SignInfoDto signInfo);
}
