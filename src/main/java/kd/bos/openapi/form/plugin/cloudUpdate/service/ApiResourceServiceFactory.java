package kd.bos.openapi.form.plugin.cloudUpdate.service;

import kd.bos.openapi.form.plugin.cloudUpdate.service.impl.ApiResourceClientServiceImpl;

/**
 * Hands out the resource cloud client. It keeps no state, so one instance serves every caller.
 */
public class ApiResourceServiceFactory {

    private static final ApiResourceClientService CLIENT_SERVICE = new ApiResourceClientServiceImpl();

    private ApiResourceServiceFactory() {
    }

    public static ApiResourceClientService getApiResourceClientService() {
        return CLIENT_SERVICE;
    }
}
