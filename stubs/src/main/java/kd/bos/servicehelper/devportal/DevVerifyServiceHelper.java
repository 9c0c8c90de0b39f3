// Stand-in for the platform: whether this is an OEM environment (the setting oem.env).
package kd.bos.servicehelper.devportal;

public class DevVerifyServiceHelper {

    public static boolean isOEMEnv() {
        return Boolean.parseBoolean(System.getProperty("oem.env", "false"));
    }
}
