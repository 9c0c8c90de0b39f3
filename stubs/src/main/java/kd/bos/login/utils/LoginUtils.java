// Stand-in for the platform: the salt of a user id's password.
package kd.bos.login.utils;

public class LoginUtils {

    public static String getCorrectUserIDSalt(String userId) {
        return "salt" + userId;
    }
}
