// Stand-in for the platform: the governance switches; the breaker (flow limiting) switch is the setting breaker.enable.
package kd.bos.govern;

public class GovernConfigs {

    public static boolean getBreakerEnable() {
        return Boolean.parseBoolean(System.getProperty("breaker.enable", "false"));
    }
}
