package kd.bos.openapi.common.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import kd.bos.encrypt.EncrypterFactory;

/**
 * Secrets of third-party apps: new secrets, decoding stored ones, and the signs made from them.
 */
public class EncryptUtil {

    private static final String CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";

    private static final SecureRandom RANDOM = new SecureRandom();

    private EncryptUtil() {
    }

    /**
     * A new random app secret of 32 letters and digits.
     */
    public static String generatePwCode() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < 32; i++) {
            s.append(CHARS.charAt(RANDOM.nextInt(CHARS.length())));
        }
        return s.toString();
    }

    /**
     * The plain secret of a stored value: decrypted when it is stored encrypted, else as it is.
     */
    public static String decode(String stored) {
        return EncrypterFactory.getEncrypter().isEncrypted(stored) ? EncrypterFactory.getEncrypter().decode(stored) : stored;
    }

    /**
     * The sign of an account under a basic-auth sign code: SHA-256 of code and account id, in hex.
     */
    public static String genSignWithAccountId(String baseCode, String accountId) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256")
                    .digest((baseCode + ":" + accountId).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
