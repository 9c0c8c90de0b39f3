package kd.bos.openapi.common.constant;

/**
 * The service types of an API. The stored apiservicetype is the ordinal; each type is kept and edited
 * in its own form.
 */
public enum ApiServiceType {

    OPERATION("openapi_apilist"),
    AI("openapi_apilist"),
    CUSTOM("openapi_customapi"),
    SCRIPT("openapi_scriptapi"),
    CUSTSERVLET("openapi_customservlet");

    private final String entityName;

    ApiServiceType(String entityName) {
        this.entityName = entityName;
    }

    public String getEntityName() {
        return entityName;
    }

    public int getCode() {
        return ordinal();
    }

    public static ApiServiceType get(int code) {
        return values()[code];
    }

    /**
     * The type as the test and preview forms receive it: its stored code as text.
     */
    public String getOperation() {
        return String.valueOf(ordinal());
    }
}
