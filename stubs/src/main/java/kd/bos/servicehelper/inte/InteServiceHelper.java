// Stand-in for the platform: the account's default language (the setting lang.default, else zh_CN).
package kd.bos.servicehelper.inte;

public class InteServiceHelper {

    public static String getDefaultLangNumber() {
        return System.getProperty("lang.default", "zh_CN");
    }
}
