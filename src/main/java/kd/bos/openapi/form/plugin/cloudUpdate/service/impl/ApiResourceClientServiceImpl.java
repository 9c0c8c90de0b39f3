/*
 * Client for three remote resource-cloud endpoints: paged API listing, single API lookup and
 * revoke. Each method first writes the current product line into the caller's DTO, which mutates
 * it. It then wraps the DTO in a one-key map so the JSON body looks like {"queryDto": {...}}. The
 * URL is the registered client's target URL plus a fixed path, and the request goes through
 * OpenApiDigestAuthUtil. A result whose status is false is turned into an OpenApiException with
 * the mapped error code and the remote message. The client registration is looked up twice per
 * call, once here for the URL and again inside sendDigestApiRequest.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.service.impl;

import com.alibaba.fastjson.JSON;

import java.util.HashMap;
import java.util.Map;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.ProductLineUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.result.CustomApiResult;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourcePublishDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.service.ApiResourceClientService;
import kd.bos.openapi.form.plugin.cloudUpdate.util.OpenApiDigestAuthUtil;

public class ApiResourceClientServiceImpl implements ApiResourceClientService {

  private static final Log log = LogFactory.getLog(ApiResourceClientServiceImpl.class);

  /**
   * 分页查询云资源接口列表
   *
   * @param queryDto
   * @return
   */
  @Override
  public ApiResourceQueryResultDto findApiByPage(ApiResourceQueryDto queryDto) {
    queryDto.setProductLine(ProductLineUtil.getProductLine());
    // Turns a one-based page number into a zero-based one, so page 1 is sent as 0; each call
    // decrements again, so a reused DTO must have pageNo reset first.
    queryDto.setPageNo(queryDto.getPageNo() - 1);
    // Overwrites any caller-supplied status in the filter data, and getData() must not return null
    // or this line throws.
    queryDto.getData().setStatus("C");
    Map<String, ApiResourceQueryDto> params = new HashMap<>();
    params.put("queryDto", queryDto);
    // The path has no leading slash, so the configured target URL is expected to end with one or
    // the two parts run together.
    String url =
      OpenApiDigestAuthUtil.getResourceClientInfo().getTargeturl() + "kapi/v2/kdec/kdec_open_resource/apiupdate/findApiByPage";
    CustomApiResult<ApiResourceQueryResultDto> result =
      OpenApiDigestAuthUtil.sendDigestApiRequest(url, ApiResourceQueryResultDto.class,
        JSON.toJSONString(params));
    // Failure is signalled inside the envelope rather than by an exception, so this check is
    // needed to stop a failed call from returning its data as if valid.
    if (!result.isStatus()) {
      throw new OpenApiException(ApiErrorCode.fromStatusCode(result.getErrorCode()),
        result.getMessage());
    }
    return result.getData();
  }


  /**
   * 查询单个云资源接口信息
   *
   * @param apiInfoDto
   * @return
   */
  @Override
  public ApiInfoResultDto findApi(ApiInfoDto apiInfoDto) {
    apiInfoDto.setProductLine(ProductLineUtil.getProductLine());
    String url =
      OpenApiDigestAuthUtil.getResourceClientInfo().getTargeturl() + "kapi/v2/kdec/kdec_open_resource/apiupdate/findApi";
    Map<String, ApiInfoDto> params = new HashMap<>();
    // The key name is part of the request contract; each endpoint here uses a key matching its
    // parameter name.
    params.put("apiInfoDto", apiInfoDto);
    CustomApiResult<ApiInfoResultDto> result =
      OpenApiDigestAuthUtil.sendDigestApiRequest(url, ApiInfoResultDto.class,
        JSON.toJSONString(params));
    if (!result.isStatus()) {
      throw new OpenApiException(ApiErrorCode.fromStatusCode(result.getErrorCode()),
        result.getMessage());
    }
    return result.getData();

  }

  /**
   * 取消订阅接口
   *
   * @param publishDto
   * @return
   */
  @Override
  public String revoke(ApiResourcePublishDto publishDto) {
    publishDto.setProductLine(ProductLineUtil.getProductLine());
    Map<String, ApiResourcePublishDto> params = new HashMap<>();
    params.put("publishDto", publishDto);
    String url =
      OpenApiDigestAuthUtil.getResourceClientInfo().getTargeturl() + "kapi/v2/kdec/kdec_open_resource/apiservice/revoke";
    CustomApiResult<String> result =
      OpenApiDigestAuthUtil.sendDigestApiRequest(url, String.class, JSON.toJSONString(params));
    if (!result.isStatus()) {
      throw new OpenApiException(ApiErrorCode.fromStatusCode(result.getErrorCode()),
        result.getMessage());
    }
    return result.getData();

  }


}
