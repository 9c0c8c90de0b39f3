package kd.bos.openapi.common.constant;

/**
 * The operations an operation-type API runs, by their stored key.
 */
public enum ApiOperationType {

    QUERY("query"),
    SAVE("save"),
    DELETE("delete");

    private final String op;

    ApiOperationType(String op) {
        this.op = op;
    }

    public String getOp() {
        return op;
    }
}
