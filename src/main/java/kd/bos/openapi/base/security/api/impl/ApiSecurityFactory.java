/*
 * A single ApiSecurityServiceImpl is created when the class loads, and every call returns that
 * same instance.
 */
package kd.bos.openapi.base.security.api.impl;

import kd.bos.openapi.security.ApiSecurityService;

/**
 * Hands out the API security service.
 */
public class ApiSecurityFactory {

    private static final ApiSecurityService SERVICE = new ApiSecurityServiceImpl();

    private ApiSecurityFactory() {
    }

    public static ApiSecurityService getApiSecurityService() {
        return SERVICE;
    }
}
