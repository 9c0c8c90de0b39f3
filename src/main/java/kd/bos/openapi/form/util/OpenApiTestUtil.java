/*
 * Maintains a third-party app record numbered "openapi_unittest" for dial testing, keeps that
 * app's secret in the server config store, and uses the secret to get an access token for the
 * current user. checkIsHasApitest3rdApp and createUnittestApp create or reset the app through
 * ThirdAppService dispatch calls and then store the new secret with setUnitTestToken, so the
 * secret that getUnitTestToken later reads matches the one the app holds. getAccessTokenByAppId
 * uses that secret to request an app token and then a user access token over HTTP, and caches the
 * access token per user in the distributed cache. getAccessTokenByAppIdFocus removes that cache
 * entry before fetching again, and getIdentityByThirdApp reads the app's identity into a header
 * map.
 */
package kd.bos.openapi.form.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.math.BigDecimal;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.param.AppParam;
import kd.bos.login.utils.LoginUtils;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.base.util.DistributeCacheUtil;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.servicehelper.DispatchApiServiceHelper;
import kd.bos.openapi.thirdapp.ThirdAppDto;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;
import kd.bos.url.UrlService;
import kd.bos.util.HttpClientUtils;
import kd.bos.util.PasswordEncryptUtil;
import kd.bos.util.StringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>拨测测试应用相关处理工具类</p>
 *
 */
public class OpenApiTestUtil {
    private static Logger logger = LoggerFactory.getLogger(OpenApiTestUtil.class);
    private static final String FORM_OPENAPI_3RDAPPS = "third_app";
    // 单测用的的应用编码
    private static final String NUM_OPENAPI_UNITTEST = "openapi_unittest";
    // where条件中，服务参数的key值
    private static final String KEY_NUMBER = "number";
    public static final String ACCESS_TOKEN = "access_token";
    private static final String THIRD_APP_SERVICE = "ThirdAppService";
    /**
     * Cache region for access tokens; entries are keyed by the prefix below plus the current user
     * id, so each user gets a separate cached token.
     */
    private final String ACCESS_TOKEN_CACHE_TYPE = "bos_open_accesstoken";
    private final String ACCESS_TOKEN_CACHE_KEY = "openapi_unittest_access_token_";
    /**
     * Header name of the single entry in the map that getIdentityByThirdApp returns.
     */
    private final String X_ACGW_IDENTITY = "x-acgw-identity";
    /**
     * Connection timeout in milliseconds for both HTTP posts, taken from the system property
     * httpclient.connectionTimeout if set, otherwise 30000 (30 s); the read timeout below works
     * the same way with a default of 60000.
     */
    private static int default_connectionTimeout = Integer.getInteger("httpclient.connectionTimeout", 30000);
    private static int default_readTimeout = Integer.getInteger("httpclient.readTimeout", 60000);
    /**
     * 该方法废弃，请调用{@link OpenApiTestUtil#checkIsHasApitest3rdApp()}
     * @return null
     */
    @Deprecated
    @SuppressWarnings("Duplicates")
    public String checkHasApitest3rdApp() {
        // Returns null without querying or changing anything.
        return null;
    }

    /**
     * Returns "no3rdApp" only when no row with the test number exists and "has3rdApp" in every
     * other case, whether or not the app was reset; the reset step is the side effect that matters
     * to callers.
     */
    public String checkIsHasApitest3rdApp(){
        DynamicObject thirdApp = QueryServiceHelper.queryOne(FORM_OPENAPI_3RDAPPS, "id,number,syspwd,allowallapi",
                (new QFilter(KEY_NUMBER, "=", NUM_OPENAPI_UNITTEST)).toArray());
        // The locally kept secret is read before the row is checked; isMatchPd compares it with
        // the salted secret stored on the app.
        String token = getUnitTestToken();
        String result = "no3rdApp";
        if (thirdApp != null) {
            String accessToken = thirdApp.getString("syspwd");
            // accessToken为空 || 旧密码与明码不匹配所生产的密钥不能与第三方管理应用中的密钥匹配 || 全权访问未勾选
            if (StringUtil.isEmpty(accessToken) || !(isMatchPd(thirdApp, token, accessToken)) || ! thirdApp.getBoolean("allowallapi")) {
               result = "has3rdApp";
               // 重置thirdApp
                String newPwd = EncryptUtil.generatePwCode();
                ThirdAppDto thirdAppDto = new ThirdAppDto();
                thirdAppDto.setNumber(NUM_OPENAPI_UNITTEST);
                thirdAppDto.setAccessToken(newPwd);
                thirdAppDto.setAllowallapi(true);
                thirdAppDto.setEnable(true);
                thirdAppDto.setAllowip(true);
                thirdAppDto.setModifier(RequestContext.get().getCurrUserId());
                // The app is updated before the local copy; if this dispatch throws,
                // setUnitTestToken is not reached and the local copy keeps its old value.
                DispatchApiServiceHelper.invokeApiService("kd.bos.openapi.servicehelper", "api", THIRD_APP_SERVICE, "updateThirdApp", new Object[]{thirdAppDto});
                setUnitTestToken(newPwd);
            } else {
                result = "has3rdApp";
            }
        }
        return result;
    }

    /**
     * 验证旧密码与明码所生产的密钥不能与第三方管理应用中的密钥匹配
     * @param thirdApp
     * @param localToken 旧密码
     * @param oldToken 数据库密钥
     * @return
     */
    private boolean isMatchPd(DynamicObject thirdApp, String localToken, String oldToken) {
        // The salt comes from the app id as a string, e.g. id 123 gives "123"; the check is true
        // only if localToken combined with that salt matches the stored oldToken.
        String fid  = thirdApp.getLong("id") + "";
        return PasswordEncryptUtil.checkPasswordWithSalt(LoginUtils.getCorrectUserIDSalt(fid), localToken, oldToken);
    }

    /**
     * <p>注册默认测试应用</p>
     * <p></p><br>
     */
    public void createUnittestApp() {
        // The new secret is generated up front and kept locally only when createThirdApp sends it;
        // an app that already exists keeps its secret, and the local copy stays with it.
        String pwd = EncryptUtil.generatePwCode();
        ThirdAppDto thirdAppDto = new ThirdAppDto();
        thirdAppDto.setNumber(NUM_OPENAPI_UNITTEST);
        // The lookup filters on the number alone, so an existing app, whatever its settings, stops
        // creation.
        List<ThirdAppDto> list = (List<ThirdAppDto>) DispatchApiServiceHelper
            .invokeApiService("kd.bos.openapi.servicehelper", "api", THIRD_APP_SERVICE, "findThirdApp", new Object[]{thirdAppDto});
        if (CollectionUtil.isEmpty(list)) {
            thirdAppDto.setName("openapi_unittest");
            thirdAppDto.setAccessToken(pwd);
            thirdAppDto.setModifier(RequestContext.get().getCurrUserId());
            thirdAppDto.setCreator(RequestContext.get().getCurrUserId());
            thirdAppDto.setAllowallapi(true);
            // The new app has signature, basic, JWT and digest authentication and API encryption
            // turned off, so the app-secret login in getAccessTokenByAppId is its only sign-in
            // path.
            thirdAppDto.setSignAuthEnable(false);
            thirdAppDto.setStatus("A");
            thirdAppDto.setBasicAuthEnable(false);
            thirdAppDto.setJwtAuthEnable(false);
            thirdAppDto.setDigestAuthEnable(false);
            thirdAppDto.setEncryptAllApi(false);
            thirdAppDto.setEnable(true);
            thirdAppDto.setAllowip(true);
            DispatchApiServiceHelper
                .invokeApiService("kd.bos.openapi.servicehelper", "api", THIRD_APP_SERVICE, "createThirdApp", new Object[]{thirdAppDto});
            setUnitTestToken(pwd);
        }
    }

    public Map<String, Object> getAccessTokenByAppId() throws Exception {
        Map<String, Object> map = new HashMap<>();
        // The same key is written after a successful login and cleared by
        // getAccessTokenByAppIdFocus.
        String key = ACCESS_TOKEN_CACHE_KEY + RequestContext.get().getUserId();
        Object accessTokenObj = DistributeCacheUtil.getCacheByKey(ACCESS_TOKEN_CACHE_TYPE, key);
        String accessToken = (accessTokenObj == null) ? "" : (String) accessTokenObj;
        // A non-empty cached token is returned at once, with no HTTP call.
        if (StringUtils.isNotEmpty(accessToken)) {
            map.put(ACCESS_TOKEN, accessToken);
            return map;
        }
        String urlCosmic = UrlService.getDomainContextUrl();
        String getAppTokenUrl = urlCosmic + "/api/getAppToken.do";
        String getAccessTokenUrl = urlCosmic + "/api/login.do";
        // 获取apptoken
        String appToken = "";
        Map<String, String> header = new HashMap<>();
        header.put("Content-Type", "application/json");
        Map<String, Object> body = new HashMap<>();
        body.put("appId", NUM_OPENAPI_UNITTEST);
        // The secret sent here comes from the config store, so it must match the app's secret for
        // getAppToken to succeed.
        body.put("appSecuret", getUnitTestToken());
        body.put("tenantid", RequestContext.get().getTenantId());
        body.put("accountId", RequestContext.get().getAccountId());
        body.put("language", RequestContext.get().getLang());
        logger.info("getAccessTokenByAppId getAppToken url======" + getAppTokenUrl);
        String res = null;
        JSONObject resJson = null;
        try {
            res = HttpClientUtils.postjson(getAppTokenUrl, header, JSON.toJSONString(body), default_connectionTimeout, default_readTimeout);
        } catch (Exception e) {
            logger.error("getAccessTokenByAppId getAppToken et:" + e.getMessage(), e);
            // Network errors are logged and rethrown, so callers get an exception rather than the
            // error map.
            throw e;
        }
        if (StringUtil.isNotEmpty(res)) {
            resJson = JSON.parseObject(res);
            // Status is checked for null before unboxing; a missing or false status leaves
            // appToken empty.
            if (resJson.getBoolean("status") != null && resJson.getBoolean("status")) {
                JSONObject resData = resJson.getJSONObject("data");
                if (resData != null && StringUtils.isNotEmpty(resData.getString("app_token"))) {
                    appToken = resData.getString("app_token");
                }
            }
        }
        if (StringUtils.isEmpty(appToken)) {
            // On failure the map holds the raw response under "request" and a null access_token,
            // which is how callers tell failure from success.
            map.put("request", "getAppToken error:, response:" + res);
            map.put(ACCESS_TOKEN, null);
            return map;
        }
        // 获取access_token
        // 以当前登录人的手机号和调用方式去获取token
        body = new HashMap<>();
        // The user is loaded by the current user id; the phone number is the login identity,
        // matching usertype "Mobile" below.
        DynamicObject user = BusinessDataServiceHelper.loadSingle(RequestContext.get().getUserId(), "bos_user");
        if (user == null || ObjectUtils.isEmpty(user.get("phone"))) {
            map.put("request", ResManager.loadKDString("当前登录用户手机号为空", "OpenApiTestUtil_0", "bos-open-formplugin"));
            map.put(ACCESS_TOKEN, null);
            return map;
        }
        body.put("user", user.get("phone"));
        body.put("apptoken", appToken);
        body.put("tenantid", RequestContext.get().getTenantId());
        body.put("accountId", RequestContext.get().getAccountId());
        body.put("usertype", "Mobile");
        body.put("language", RequestContext.get().getLang());
        res = null;
        try {
            res = HttpClientUtils.postjson(getAccessTokenUrl, header, JSON.toJSONString(body), default_connectionTimeout, default_readTimeout);
        } catch (Exception e) {
            logger.error("getAccessToken et:" + e.getMessage(), e);
            throw e;
        }
        if (StringUtil.isNotEmpty(res)) {
            resJson = JSON.parseObject(res);
            if (resJson.getBoolean("status") != null && resJson.getBoolean("status")) {
                JSONObject resData = resJson.getJSONObject("data");
                if (resData != null && StringUtils.isNotEmpty(resData.getString(ACCESS_TOKEN))) {
                    accessToken = resData.getString(ACCESS_TOKEN);
                    // 计算过期时间
                    long expireTime = resData.getLong("expire_time");
                    // Expiry is in epoch milliseconds; e.g. expire_time 7,200,000 ms after now
                    // gives secondsLeft 7200, and intValue drops any fraction.
                    BigDecimal expireTimeB = new BigDecimal(expireTime + "");
                    BigDecimal currentTimeB = new BigDecimal(System.currentTimeMillis() + "");
                    BigDecimal secondsLeft = (expireTimeB.subtract(currentTimeB)).divide(new BigDecimal(1000));
                    DistributeCacheUtil
                        .setCacheByKey(ACCESS_TOKEN_CACHE_TYPE, key, accessToken, secondsLeft.intValue() - 30, TimeUnit.SECONDS);
                    map.put(ACCESS_TOKEN, accessToken);
                    return map;
                }
            }
        }
        // Reached only when the login call gave no usable token, because the success path returns
        // above.
        if (StringUtils.isEmpty(accessToken)) {
            map.put("request", "getAccessToken error:, response:" + res);
            map.put(ACCESS_TOKEN, null);
            return map;
        }
        return map;
    }

    /**
     * <p>获取应用的身份标识</p>
     * <p></p><br>
     *
     * @return java.util.Map<java.lang.String, java.lang.String>
     */
    public Map<String, String> getIdentityByThirdApp() {
        MainEntityType dataEntityType = MetadataServiceHelper.getDataEntityType(FORM_OPENAPI_3RDAPPS);
        // Returns null when the app entity has no identity field, without running the query.
        if (null == dataEntityType.getProperty("identity")) {
            return null;
        }
        DynamicObject dynamicObject = QueryServiceHelper.queryOne(FORM_OPENAPI_3RDAPPS, "id,identity",
            new QFilter[]{new QFilter(KEY_NUMBER, "=", NUM_OPENAPI_UNITTEST)});
        if (null == dynamicObject) {
            return null;
        }
        String identity = dynamicObject.getString("identity");
        // Capacity 2 because the map only ever holds the one identity entry.
        Map<String, String> map = new HashMap<>(2);
        map.put(X_ACGW_IDENTITY, identity);
        return map;
    }

    public Map<String, Object> getAccessTokenByAppIdFocus() throws Exception {
        String key = ACCESS_TOKEN_CACHE_KEY + RequestContext.get().getUserId();
        // Removing the cached entry forces getAccessTokenByAppId to run both HTTP calls and cache
        // a fresh token.
        DistributeCacheUtil.removeCacheByKey(ACCESS_TOKEN_CACHE_TYPE, key);
        return getAccessTokenByAppId();
    }

    /**
     * 读取开放平台的系统参数
     */
    @Deprecated
    private Map<String, Object> getAppParam() {
        // Reads the parameter set under fixed application ids for the root parameter org and the
        // open-platform account book.
        AppParam appParam = new AppParam("W3NF+MX967M", "15", ParameterOrgUtils.getParamRootOrgId(), ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);
        return SystemParamServiceHelper.loadAppParameterFromCache(appParam);
    }

    /**
     * <p>将测试应用密码存入系统参数</p>
     * <p></p><br>
     */
    @Deprecated
    public void setPwdToAppParam(String pwd) {
        Map<String, Object> paramMap = getAppParam();
        // The password is stored here as given, unlike setUnitTestToken, which encodes it first.
        paramMap.put("unittest_token", pwd);
        // Saves the whole map back under the same identifiers it was read with, so other
        // parameters in the set are kept.
        SystemParamServiceHelper.saveAppParameter("15", ParameterOrgUtils.getParamRootOrgId(), ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID, "W3NF+MX967M", paramMap);
    }

    /**
     * 从服务器CONFIG表读取测试应用密码
     * @return
     */
    public String getUnitTestToken(){
        // Reads the value under config group 6 and key "unittest_token", the same slot that
        // setUnitTestToken writes.
        return CommonConfigUtil.getValue(6, "unittest_token");
    }

    public void setUnitTestToken(String sysPwd) {
        // The secret is encoded with the platform encrypter before it is stored.
        CommonConfigUtil.setValue(6, "unittest_token", EncrypterFactory.getEncrypter().encode(sysPwd));
    }
}
