package kd.bos.openapi.form.plugin.thirdapp.entity;

/**
 * The kind of a strategy (access_strategy_type.type): it chooses the dialog that edits it.
 */
public enum StrategyTypeEnum {
    AUTH("1"),
    ENCRYPT("2"),
    ACCESSCONTROL("3");

    private final String type;

    StrategyTypeEnum(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
