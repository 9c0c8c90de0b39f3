package kd.bos.openapi.common.util;

/**
 * The flow-limit resource ids of an account: one for each third-party app (the anonymous app when
 * no app is given) and one for each API. A limit strategy's rows and the monitor's rules are keyed
 * by them.
 */
public class ApiDataUtil {

    private static final String ANONYMOUS = "anonymous";

    private ApiDataUtil() {
    }

    /**
     * The resource id of a third-party app; null stands for the anonymous app.
     */
    public static String getThirdResLimitResId(String accountId, String thirdId) {
        return "openapi:" + accountId + ":third:" + (StringUtil.isEmpty(thirdId) ? ANONYMOUS : thirdId);
    }

    public static String getResLimitResId(String accountId, String thirdAppId) {
        return getThirdResLimitResId(accountId, thirdAppId);
    }

    /**
     * The resource id of the anonymous app, the same as getThirdResLimitResId(accountId, null).
     */
    public static String getAnonymousThirdAppId(String accountId) {
        return getThirdResLimitResId(accountId, null);
    }

    public static String getApiResLimitResId(String accountId, String apiId) {
        return "openapi:" + accountId + ":api:" + apiId;
    }
}
