package kd.bos.openapi.common.constant;

/**
 * Whether an API runs synchronously, as stored in its isasync field.
 */
public enum AsyncTypeEnum {

    /**
     * A synchronous API: the caller waits for the result. The API list filters it as "0".
     */
    SYNC("0");

    private final String value;

    AsyncTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
