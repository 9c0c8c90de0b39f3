package kd.bos.openapi.common.constant;

/**
 * The request methods of an API by their stored code.
 */
public enum HttpMethod {

    GET("0", "GET"),
    POST("1", "POST");

    private final String code;

    private final String name;

    HttpMethod(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    /**
     * The method of that code, or null.
     */
    public static HttpMethod fromCode(String code) {
        for (HttpMethod m : values()) {
            if (m.code.equals(code)) {
                return m;
            }
        }
        return null;
    }
}
