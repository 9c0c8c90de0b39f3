package kd.bos.openapi.common.model;

/**
 * The kinds of alarm, by the code an alarm configuration stores.
 */
public enum AlarmTypeEnum {
    SLOWINTERFACE("1");

    private final String code;

    AlarmTypeEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
