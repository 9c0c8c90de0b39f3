package kd.bos.openapi.base.model;

import kd.bos.openapi.common.constant.ApiServiceType;

/**
 * The runtime model of a served API: its URL (the path after /kapi), name and service type.
 */
public class ApiModel {

    private final String url;

    private final String name;

    private final ApiServiceType apiServiceType;

    public ApiModel(String url, String name, ApiServiceType apiServiceType) {
        this.url = url;
        this.name = name;
        this.apiServiceType = apiServiceType;
    }

    public String getUrl() {
        return url;
    }

    public String getName() {
        return name;
    }

    public ApiServiceType getApiServiceType() {
        return apiServiceType;
    }
}
