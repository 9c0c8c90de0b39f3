/*
 * Builds callback URLs for an OpenAPI endpoint on behalf of a third-party app's basic-auth agent
 * user. The single-user lookup reads the user's stored sign code and enable flags, and decodes the
 * code. It then signs the code with the account id and appends the signature to the API's URL
 * format in two shapes: a query-string form and a path-variable form. The list overload runs this
 * lookup for every callback row registered for an API and tags each result with the row id.
 */
package kd.bos.openapi.form.plugin.callback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import kd.bos.algo.DataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.encrypt.EncrypterFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.EncryptUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

public class CallBackUtil {
    private static final Log log = LogFactory.getLog(CallBackUtil.class);
    private static final String BASEIC_AUTH_FIELDS_FBASIC_SIGN_CODE = "fbasesigncode";
    private static final String BASEIC_AUTH_FIELDS_FBASIC_SIGN_CODE_STATUS = "fstatus";
    private static final String BASEIC_AUTH_FIELDS_THIRD_ENABLE = "fenable";
    private static final String BASEIC_AUTH_FIELDS_VALID_STATUS = "1";
    private static final String BASEIC_AUTH_FIELDS_THIRD_BASEICAU_STATUS = "fisbasicauth";
    /**
     * The left join keeps the basic-auth row even when no t_open_3rdapps row shares its fid; the
     * app columns are then null and fail the validity check.
     */
    private static final String BASEIC_SQL = "select t.fid,t.fagentuserid,t.fbasesigncode,t.fstatus, t3.fenable, t3.fisbasicauth from t_open_3rdapps_basicauth t left join t_open_3rdapps t3 on t.fid=t3.fid  where t.fid=? and t.fagentuserid =? ";
    private static final String API_SERVICE_CALLBACK_SQL = "select t.fid,t.fapiid,t.fthirdid,t.fagentuserid from T_OPENAPI_CALLBACK t where t.fapiid=?";
    private static final String API_SERVICE_ID_URL = "id,urlformat";
    private static final String URL_SPLIT = "/";
    private static final String URL_ASK = "?";
    public static final String API_SERVICE_CALLBACK_THIRD = "fthirdid";
    public static final String API_SERVICE_CALLBACK_AGENT_USER_ID = "fagentuserid";
    public static final String API_SERVICE_CALLBACK_FID = "fid";

    /**
     * Throws OpenApiException if any argument is null, or if a sign code exists but the API has no
     * URL format.
     */
    public static CallBackInfo findCallbackUrl(String accountId, Long thirdId, Long agentUserId, Long apiId) {
        if (accountId == null || thirdId == null || agentUserId == null || apiId == null) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid,
                    " invalid params for accountId,thirdId, agentUserId", new Object[0]);
        }
        DataSet dataSet = DB.queryDataSet(CallBackUtil.class.getName(), DBRoute.basedata, BASEIC_SQL,
                new Object[]{thirdId, agentUserId});
        // Hand-written equivalent of try-with-resources: the failure is remembered so that a close
        // error is attached to it as suppressed instead of replacing it.
        Throwable throwable = null;
        // AtomicReference lets the lambda below write results, since captured locals must be
        // effectively final.
        AtomicReference<String> baseCodeEncode = new AtomicReference<>("");
        AtomicReference<String> baseCodeEncodeStatus = new AtomicReference<>("0");
        try {
            dataSet.forEach(data -> {
                baseCodeEncode.set((String) data.get(BASEIC_AUTH_FIELDS_FBASIC_SIGN_CODE));
                String baseAuthStatus = (String) data.get(BASEIC_AUTH_FIELDS_FBASIC_SIGN_CODE_STATUS);
                String thirdStatus = (String) data.get(BASEIC_AUTH_FIELDS_THIRD_ENABLE);
                String thirdBaseAuthStatus = (String) data.get(BASEIC_AUTH_FIELDS_THIRD_BASEICAU_STATUS);
                // Status becomes "1" only if the basic-auth status, the app enable flag and the
                // app basic-auth flag are all "1"; e.g. fstatus "1", fenable "1", fisbasicauth "0"
                // leaves it "0". With several rows, the last row's sign code is kept, and any
                // valid row sets the status, which is never reset.
                if (BASEIC_AUTH_FIELDS_VALID_STATUS.equalsIgnoreCase(baseAuthStatus)
                        && BASEIC_AUTH_FIELDS_VALID_STATUS.equalsIgnoreCase(thirdStatus)
                        && BASEIC_AUTH_FIELDS_VALID_STATUS.equalsIgnoreCase(thirdBaseAuthStatus)) {
                    baseCodeEncodeStatus.set(BASEIC_AUTH_FIELDS_VALID_STATUS);
                }
            });
        } catch (Throwable e) {
            throwable = e;
            throw e;
        } finally {
            if (dataSet != null) {
                if (throwable != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e) {
                        throwable.addSuppressed(e);
                    }
                } else {
                    dataSet.close();
                }
            }
        }

        CallBackInfo result = new CallBackInfo();
        String baseCode = "";
        if (StringUtil.isNotEmpty(baseCodeEncode.get())) {
            // The stored code is decoded only when the encrypter recognises it as encrypted.
            if (EncrypterFactory.getEncrypter().isEncrypted(baseCodeEncode.get())) {
                baseCode = EncrypterFactory.getEncrypter().decode(baseCodeEncode.get());
            }
            StringBuilder urlBuilder = new StringBuilder();
            urlBuilder.append(UrlService.getDomainContextUrl()).append("/kapi");
            // The signature embedded in both URLs comes from the decoded code and the account id.
            String accessKey = EncryptUtil.genSignWithAccountId(baseCode, accountId);
            DynamicObject apiObj = QueryServiceHelper.queryOne("openapi_apilist", API_SERVICE_ID_URL,
                    QFilterUtil.builder().put("id", "=", apiId).build());
            String apiUrl = apiObj == null ? null : apiObj.getString("urlformat");
            if (StringUtil.isEmpty(apiUrl)) {
                throw new OpenApiException(ApiErrorCode.Data_Invalid,
                        "cannot find api by apiId:" + apiId, new Object[0]);
            }
            urlBuilder.append(apiUrl);
            StringBuilder commonUrlBuilder = new StringBuilder();
            commonUrlBuilder.append(urlBuilder);
            // Example: with domain URL D, urlformat /a/b and signature S, commUrl is
            // D/kapi/a/b?openApiSign=S and pathVarUrl is D/kapi/a/b/$/openApiSign/S/.
            commonUrlBuilder.append(URL_ASK).append("openApiSign").append("=").append(accessKey);
            StringBuilder pathVarUrlBuilder = new StringBuilder();
            pathVarUrlBuilder.append(urlBuilder);
            pathVarUrlBuilder.append("/$/").append("openApiSign").append(URL_SPLIT).append(accessKey)
                    .append(URL_SPLIT);
            result.setCommUrl(commonUrlBuilder.toString());
            result.setPathVarUrl(pathVarUrlBuilder.toString());
        } else {
            // With no sign code, commUrl carries a localized prompt to check the agent user's
            // basic-auth setup, pathVarUrl is left unset, and no API lookup happens.
            result.setCommUrl(ResManager.loadKDString("请检查第三方应用基本认证代理用户是否配置。",
                    "CallBackUtil_0", "bos-open-formplugin", new Object[0]));
        }

        // Status comes only from the row flags, whichever branch ran.
        result.setStatus(baseCodeEncodeStatus.get());
        return result;
    }

    /**
     * Overload that uses the account id of the current RequestContext.
     */
    public static CallBackInfo findCallbackUrl(Long thirdId, Long agentUserId, Long apiId) {
        return findCallbackUrl(RequestContext.get().getAccountId(), thirdId, agentUserId, apiId);
    }

    public static List<CallBackInfo> findCallbackUrl(Long apiId) {
        List<CallBackInfo> list = new ArrayList<>();
        // A null apiId yields an empty list without touching the database.
        if (apiId == null) {
            return list;
        }
        DataSet dataSet = DB.queryDataSet(CallBackUtil.class.getName(), DBRoute.basedata, API_SERVICE_CALLBACK_SQL,
                new Object[]{apiId});
        Throwable throwable = null;
        try {
            dataSet.forEach(data -> {
                // Each callback row is resolved through the context-account overload; any
                // exception it throws, such as a missing URL format, aborts the whole list.
                CallBackInfo callBackInfo = findCallbackUrl(data.getLong(API_SERVICE_CALLBACK_THIRD),
                        data.getLong(API_SERVICE_CALLBACK_AGENT_USER_ID), apiId);
                // The callback row's fid identifies which registration produced this entry.
                callBackInfo.setFid(data.getLong(API_SERVICE_CALLBACK_FID));
                list.add(callBackInfo);
            });
        } catch (Throwable e) {
            throwable = e;
            throw e;
        } finally {
            if (dataSet != null) {
                if (throwable != null) {
                    try {
                        dataSet.close();
                    } catch (Throwable e) {
                        throwable.addSuppressed(e);
                    }
                } else {
                    dataSet.close();
                }
            }
        }
        return list;
    }
}
