package kd.bos.openapi.common.constant;

/**
 * Error codes of the open API module.
 */
public enum ApiErrorCode {
    ERROR,
    Data_Invalid,
    Data_NotFound,
    HTTP_INTERNAL_ERROR,
    HTTP_UNAUTHORIZED,
    LOGIN_BIZ_ERROR;

    /**
     * The code a remote answer carries for this error: its name.
     */
    public String getStatusCode() {
        return name();
    }

    /**
     * The error a remote code names; an unknown or missing code is ERROR.
     */
    public static ApiErrorCode fromStatusCode(String statusCode) {
        for (ApiErrorCode code : values()) {
            if (code.name().equals(statusCode)) {
                return code;
            }
        }
        return ERROR;
    }
}
