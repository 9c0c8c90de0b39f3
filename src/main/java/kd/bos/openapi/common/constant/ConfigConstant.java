package kd.bos.openapi.common.constant;

/**
 * Constants of the module's configuration.
 */
public class ConfigConstant {

    /**
     * The account book the module's app parameters are kept under.
     */
    public static final Long OPEN_SYS_PARAMS_ACT_BOOK_ID = 0L;

    private ConfigConstant() {
    }
}
