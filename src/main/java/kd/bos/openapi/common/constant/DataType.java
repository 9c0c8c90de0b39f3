package kd.bos.openapi.common.constant;

/**
 * The parameter types an API declares, by their stored type name, each with the JSON text of its
 * default value.
 */
public enum DataType {

    INTEGER("Integer", "0"),
    FLEX("Flex", "{}");

    private final String type;

    private final String defaultStringValue;

    DataType(String type, String defaultStringValue) {
        this.type = type;
        this.defaultStringValue = defaultStringValue;
    }

    public String type() {
        return type;
    }

    public String defaultStringValue() {
        return defaultStringValue;
    }
}
