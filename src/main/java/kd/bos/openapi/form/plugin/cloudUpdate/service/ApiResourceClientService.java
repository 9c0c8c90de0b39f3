/*
 * The three calls the module makes to the resource cloud: a paged search of cloud APIs, fetching
 * chosen APIs in full, and revoking their subscription.
 */
package kd.bos.openapi.form.plugin.cloudUpdate.service;

import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourcePublishDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;

/**
 * The calls to the resource cloud's API service.
 */
public interface ApiResourceClientService {

    /**
     * The query's page number is 1-based; the result holds one page and the total match count.
     */
    ApiResourceQueryResultDto findApiByPage(ApiResourceQueryDto queryDto);

    /**
     * Each result item is the JSON text of one requested API.
     */
    ApiInfoResultDto findApi(ApiInfoDto apiInfoDto);

    String revoke(ApiResourcePublishDto publishDto);
}
