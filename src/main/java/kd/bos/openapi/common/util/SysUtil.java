package kd.bos.openapi.common.util;

/**
 * Facts about the environment the module runs in.
 */
public class SysUtil {

    private SysUtil() {
    }

    /**
     * Whether this is a production environment: the system property env.type is "prod".
     */
    public static boolean isProdEnv() {
        return "prod".equalsIgnoreCase(System.getProperty("env.type"));
    }
}
