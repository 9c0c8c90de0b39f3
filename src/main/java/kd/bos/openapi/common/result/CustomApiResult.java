package kd.bos.openapi.common.result;

import java.io.Serializable;

/**
 * The answer of a custom API call: a status, on failure an error code and message, on success the
 * data.
 */
public class CustomApiResult<T> implements Serializable {

    private static final long serialVersionUID = -4326118391250127634L;

    private boolean status;

    private String errorCode;

    private String message;

    private T data;

    public boolean isStatus() {
        return status;
    }

    public void setStatus(boolean status) {
        this.status = status;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public void setErrorCode(String errorCode) {
        this.errorCode = errorCode;
    }

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
