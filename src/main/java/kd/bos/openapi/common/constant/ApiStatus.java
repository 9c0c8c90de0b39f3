package kd.bos.openapi.common.constant;

/**
 * The status of an API, stored as its code in the API's status field.
 */
public enum ApiStatus {

    /**
     * A disabled API: it no longer answers calls, so it may be deleted.
     */
    DISABLE("0");

    private final String code;

    ApiStatus(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
