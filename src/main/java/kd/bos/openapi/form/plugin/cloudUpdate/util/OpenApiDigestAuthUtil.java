/*
 * Sends signed JSON POST requests to the resource cloud and decodes the CustomApiResult envelope
 * that comes back. sendDigestApiRequest looks up the registered client, which throws if none
 * exists, then delegates to doDigestApiRequest. That method builds headers with a fresh nonce, a
 * timestamp, the client's identifiers and a SHA-256 signature over the body, timestamp and nonce.
 * It posts with timeouts taken from system properties. Transport failures and login errors become
 * OpenApiException, and the envelope's data is converted to the requested class.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.TypeReference;

import java.net.SocketTimeoutException;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.open.res.model.ThirdAppApplyDto;
import kd.bos.open.res.util.ResourceClientUtil;
import kd.bos.openapi.base.security.api.impl.ApiSecurityFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.security.ApiSecurityService;
import kd.bos.openapi.security.model.SignInfoDto;
import kd.bos.util.HttpClientUtils;

import org.apache.http.conn.ConnectTimeoutException;

@SuppressWarnings("unchecked")
public class OpenApiDigestAuthUtil {

  private static Log logger = LogFactory.getLog(OpenApiDigestAuthUtil.class);

  /**
   * Read once when the class loads, from the httpclient.connectionTimeout and
   * httpclient.readTimeout system properties, defaulting to 5000 and 8000; later property changes
   * have no effect.
   */
  private static int CONNECTION_TIMEOUT = Integer.getInteger("httpclient.connectionTimeout", 5000);

  private static int READ_TIMEOUT = Integer.getInteger("httpclient.readTimeout", 8000);

  /**
   * 摘要认证请求
   *
   * @param url
   * @param clazz       data项实体类型
   * @param jsonContent 请求Json内容
   * @return
   */
  public static <T> CustomApiResult<T> sendDigestApiRequest(String url, Class<T> clazz, String jsonContent) throws OpenApiException {
    ThirdAppApplyDto thirdAppApplyDto = getResourceClientInfo();
    return doDigestApiRequest(url, thirdAppApplyDto, clazz, jsonContent);
  }

  /**
   * 摘要认证请求
   *
   * @param url         url
   * @param params      申请信息
   * @param clazz       data项实体类型
   * @param jsonContent 请求Json内容
   * @return
   */
  public static <T> CustomApiResult<T> doDigestApiRequest(String url,
                                                          ThirdAppApplyDto params,
                                                          Class<T> clazz, String jsonContent)
    throws OpenApiException {
    logger.info(
      String.format("---------------OpenApiDigestAuthUtil.doDigestApiRequest url:%s, params:%s, jsonContent:%s",
        url, params, jsonContent));
    //参数
    String appSecret = params.getPublickey();
    String appkey = params.getSecretKey();
    Map<String, String> headerMap = new HashMap<>();
    //签名加密
    String timestamp = DateUtil.convertToStr("yyyy-MM-dd HH:mm:ss", new Date());
    String uuid = UUID.randomUUID().toString();
    headerMap.put("signatureNonce", uuid);
    headerMap.put("timestamp", timestamp);
    // thirdcode is sent both as appId and as user.
    headerMap.put("appId", params.getThirdcode());
    headerMap.put("accountId", params.getTargetaccountid());
    headerMap.put("user", params.getThirdcode());
    headerMap.put("usertype", "UserName");
    headerMap.put("signature", getSignature(jsonContent, timestamp, uuid, appSecret));
    headerMap.put("Content-Type", "application/json");
    // Starts empty so the catch block below can log it when postjson throws before assigning.
    String responseString = "";
    try {
      // POST请求
      responseString = HttpClientUtils
        .postjson(url, headerMap, jsonContent, CONNECTION_TIMEOUT, READ_TIMEOUT);
    } catch (SocketTimeoutException | ConnectTimeoutException e) {
      throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
        ResManager.loadKDString("资源云连接超时，请稍后重试。",
          "OpenApiSecurityUtil_1", ResSystemType.PUB_FORM_PLUGIN.getType()));
    } catch (Exception e) {
      logger.info("request.header:" + JSON.toJSONString(headerMap) +
        " request.body:" + jsonContent +
        " response-=" + responseString + " doDigestApiRequest send post error:" + e.getMessage(), e);
      throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
        ResManager.loadKDString("您填写的云端地址无法连接，请填写正确的云端地址。",
          "ThirdAppApplyFormPlugin_23", ResSystemType.PUB_FORM_PLUGIN.getType()));
    }

    String loginErrorCode = ApiErrorCode.LOGIN_BIZ_ERROR.getStatusCode();
    //判断返回值是否包含登陆相关异常错误码，如果是判断登陆错误信息
    if (responseString.contains(loginErrorCode)) {
      JSONObject errorResponse = JSONObject.parseObject(responseString);
      throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, errorResponse.getString("errorMsg"));
    }
    CustomApiResult<T> result = null;
    try {
      // T is erased at runtime, so the data field comes back as generic JSON structures. It is
      // written back to JSON and re-parsed with clazz to get a real T. A null result from an empty
      // body fails at getData and is reported with the raw response.
      result = JSON.parseObject(responseString,
        new TypeReference<CustomApiResult<T>>() {
        });

      String dataString = JSON.toJSONString(result.getData());
      T data = JSON.parseObject(dataString, clazz);
      result.setData(data);
    } catch (Exception e) {
      throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR,
        "doDigestApiRequest receive post error:" + StringUtil.getCascadeMessage(e) + " responseString:" + responseString, e);
    }
    // Logs the fully decoded result at info level for every successful call.
    logger.info(String.format("---------------OpenApiDigestAuthUtil.doDigestApiRequest result:%s ", JSON.toJSONString(result)));
    return result;
  }

  /**
   * The parameter named publicKey receives the value from getPublickey. Content, timestamp and
   * nonce must match the body and headers actually sent, and the auth type is fixed at "2".
   */
  private static String getSignature(String content, String timestamp, String uuid, String publicKey) {
    SignInfoDto signInfo = new SignInfoDto();
    signInfo.setContent(content);
    signInfo.setDateTime(timestamp);
    signInfo.setSignatureNonce(uuid);
    signInfo.setAuthType("2");
    ApiSecurityService apiSecurityService = ApiSecurityFactory.getApiSecurityService();
    return apiSecurityService.signingBySha256(publicKey, signInfo);
  }

  /**
   * 获取资源中心信息
   *
   * @return
   */
  public static ThirdAppApplyDto getResourceClientInfo() {
    // Looked up on every request with no caching here. A null return means no client has been
    // registered and ends the call with Data_NotFound and a localized message.
    ThirdAppApplyDto thirdAppApplyDto = ResourceClientUtil.findResourceClientInfo();
    if (thirdAppApplyDto == null) {
      throw new OpenApiException(ApiErrorCode.Data_NotFound,
        ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
          "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin")
      );
    }
    return thirdAppApplyDto;
  }
}
