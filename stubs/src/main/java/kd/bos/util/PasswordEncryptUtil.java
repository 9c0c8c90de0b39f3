// Stand-in for the platform: salted password hashes (SHA-256 of salt and password, hex).
package kd.bos.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class PasswordEncryptUtil {

    public static String encryptPasswordWithSalt(String salt, String password) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest((salt + ":" + password).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : hash) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static boolean checkPasswordWithSalt(String salt, String password, String stored) {
        return password != null && stored != null && stored.equals(encryptPasswordWithSalt(salt, password));
    }
}
