package kd.bos.openapi.form.plugin.thirdapp.entity;

/**
 * The strategies a third-party app can hold. Each is a preset access_strategy_type record: its id,
 * and its code (the record's number), which the route service and validators are keyed by.
 */
public enum StrategyTypeCodeEnum {
    ACCESS_TOKEN(1L, "1"),
    DIGEST_AUTH(2L, "2"),
    BASIC_AUTH(4L, "4"),
    SIGN_AUTH(5L, "5"),
    API_AUTH_EXT(6L, "6"),
    IP_POLICY(11L, "11"),
    SSOIP_POLICY(12L, "12"),
    ENCRYPT_AES(31L, "31"),
    ENCRYPT_SM4(32L, "32");

    private final Long id;

    private final String type;

    StrategyTypeCodeEnum(Long id, String type) {
        this.id = id;
        this.type = type;
    }

    public Long getId() {
        return id;
    }

    /**
     * The strategy code.
     */
    public String getType() {
        return type;
    }

    /**
     * The strategy of that code, or null.
     */
    public static StrategyTypeCodeEnum getByType(String type) {
        for (StrategyTypeCodeEnum e : values()) {
            if (e.type.equals(type)) {
                return e;
            }
        }
        return null;
    }
}
