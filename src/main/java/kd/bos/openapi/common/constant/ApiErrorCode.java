package kd.bos.openapi.common.constant;

/**
 * Error codes of the open API module.
 */
public enum ApiErrorCode {
    ERROR,
    Data_Invalid,
    Data_NotFound
}
