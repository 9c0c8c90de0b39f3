/*
 * Finds the service object that handles a given strategy. getStrategyUpdateService turns a type
 * string into a StrategyTypeCodeEnum and returns an instance from a map that the static block
 * fills once. Callers therefore share those instances, with separate EncryptUpdateServiceImpl
 * objects for the two encryption types. getValidatorByStrategyCode instead switches on a code
 * string and builds a new instance on every call. Each implementation is used both as a
 * StrategyUpdateService and as a StrategyValidateService. Unknown keys raise OpenApiException with
 * ApiErrorCode.Data_NotFound.
 */
package kd.bos.openapi.form.plugin.thirdapp.service;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.AccessTokenUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.ApiAuthExtUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.BasicAuthUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.DigestAuthUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.EncryptUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.IpListUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.SignAuthUpdateServiceImpl;
import kd.bos.openapi.form.plugin.thirdapp.service.impl.SsoIPServiceImpl;

public class StrategyUpdateRouteService {
    /**
     * Written only in the static initializer and read afterwards, so every lookup sees the same
     * instances.
     */
    private static final Map<StrategyTypeCodeEnum, StrategyUpdateService> strategyUpdateServiceMap
            = new ConcurrentHashMap<>();

    static {
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.ACCESS_TOKEN, new AccessTokenUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.DIGEST_AUTH, new DigestAuthUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.BASIC_AUTH, new BasicAuthUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.SIGN_AUTH, new SignAuthUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.API_AUTH_EXT, new ApiAuthExtUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.ENCRYPT_AES, new EncryptUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.ENCRYPT_SM4, new EncryptUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.IP_POLICY, new IpListUpdateServiceImpl());
        strategyUpdateServiceMap.put(StrategyTypeCodeEnum.SSOIP_POLICY, new SsoIPServiceImpl());
    }

    /**
     * The public entry point; it resolves the string through StrategyTypeCodeEnum.getByType and
     * hands the enum to the private overload.
     */
    public static StrategyUpdateService getStrategyUpdateService(String type) {
        return getStrategyUpdateService(StrategyTypeCodeEnum.getByType(type));
    }

    /**
     * An enum with no registered service fails here, and the enum value appears in the exception
     * message.
     */
    private static StrategyUpdateService getStrategyUpdateService(StrategyTypeCodeEnum type) {
        if (strategyUpdateServiceMap.get(type) == null) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format("cann't find any strategyUpdateService for %s, please check it.", type));
        }
        return strategyUpdateServiceMap.get(type);
    }

    public static StrategyValidateService getValidatorByStrategyCode(String strategyCode) {
        StrategyValidateService validateService = null;
        // Switching on a String throws NullPointerException when strategyCode is null, before any
        // case is tried.
        switch (strategyCode) {
            case "1":
                validateService = new AccessTokenUpdateServiceImpl();
                break;
            case "2":
                validateService = new DigestAuthUpdateServiceImpl();
                break;
            // "3" breaks without assigning, so the method returns null for it instead of throwing,
            // and callers must handle that.
            case "3":
                break;
            case "4":
                validateService = new BasicAuthUpdateServiceImpl();
                break;
            // For example, "5" returns a fresh SignAuthUpdateServiceImpl, not the shared instance
            // held in the map.
            case "5":
                validateService = new SignAuthUpdateServiceImpl();
                break;
            case "6":
                validateService = new ApiAuthExtUpdateServiceImpl();
                break;
            // "31" and "32" both yield EncryptUpdateServiceImpl, just as ENCRYPT_AES and
            // ENCRYPT_SM4 both map to it above.
            case "31":
                validateService = new EncryptUpdateServiceImpl();
                break;
            case "32":
                validateService = new EncryptUpdateServiceImpl();
                break;
            // "11" and "12" give the IP list and SSO IP services, the two implementations
            // registered for IP_POLICY and SSOIP_POLICY.
            case "11":
                validateService = new IpListUpdateServiceImpl();
                break;
            case "12":
                validateService = new SsoIPServiceImpl();
                break;
            // Any other code, for example "7", ends here with Data_NotFound and the code in the
            // message.
            default:
                throw new OpenApiException(ApiErrorCode.Data_NotFound, String.format("cann't find any strategyUpdateService for %s, please check it.", strategyCode));
        }
        return validateService;
    }
}
