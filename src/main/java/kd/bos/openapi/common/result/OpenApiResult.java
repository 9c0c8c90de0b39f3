package kd.bos.openapi.common.result;

/**
 * The envelope an open API answers with: status, errorCode ("0" on success), message and data.
 */
public class OpenApiResult {

    private boolean status = true;

    private String errorCode;

    private String message;

    private Object data;

    public static Builder builder() {
        return new Builder();
    }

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

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    /**
     * Builds results in their usual forms.
     */
    public static class Builder {

        /**
         * A successful result carrying that data.
         */
        public OpenApiResult success(Object data) {
            OpenApiResult result = new OpenApiResult();
            result.setStatus(true);
            result.setErrorCode("0");
            result.setMessage("");
            result.setData(data);
            return result;
        }
    }
}
