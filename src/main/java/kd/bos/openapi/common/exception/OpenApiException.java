/*
 * Every constructor ends in the one taking a cause, which fills the message placeholders before
 * passing the text on and keeps the error code for callers to read.
 */
package kd.bos.openapi.common.exception;

import kd.bos.openapi.common.constant.ApiErrorCode;

/**
 * The module's unchecked exception: an error code and the message shown to the user. Each "{}" in
 * the message takes the next argument.
 */
public class OpenApiException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final ApiErrorCode errorCode;

    public OpenApiException(ApiErrorCode errorCode, String message, Object... args) {
        this(null, errorCode, message, args);
    }

    public OpenApiException(ApiErrorCode errorCode, String message, Throwable cause) {
        this(cause, errorCode, message);
    }

    public OpenApiException(Throwable cause, ApiErrorCode errorCode, String message, Object... args) {
        super(format(message, args), cause);
        this.errorCode = errorCode;
    }

    public ApiErrorCode getErrorCode() {
        return errorCode;
    }

    private static String format(String message, Object... args) {
        // A null message or a null argument array passes through unchanged.
        if (message == null || args == null) {
            return message;
        }
        StringBuilder out = new StringBuilder(message);
        for (Object arg : args) {
            // Arguments fill placeholders left to right: "GET {} failed: {}" with "a" and 500
            // gives "GET a failed: 500"; extra arguments are dropped and unfilled "{}" stay.
            int at = out.indexOf("{}");
            if (at < 0) {
                break;
            }
            out.replace(at, at + 2, String.valueOf(arg));
        }
        return out.toString();
    }
}
