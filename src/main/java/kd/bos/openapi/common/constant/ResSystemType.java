package kd.bos.openapi.common.constant;

/**
 * The resource projects the module's texts are loaded from.
 */
public enum ResSystemType {
    FORM_PLUGIN("bos-open-formplugin"),
    PUB_FORM_PLUGIN("bos-open-formplugin");

    private final String type;

    ResSystemType(String type) {
        this.type = type;
    }

    public String getType() {
        return type;
    }
}
