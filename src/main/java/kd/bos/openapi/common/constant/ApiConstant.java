package kd.bos.openapi.common.constant;

import kd.bos.db.DBRoute;

/**
 * Constants of the API runtime.
 */
public class ApiConstant {

    /**
     * The database the asynchronous call queue and its data live in.
     */
    public static final DBRoute QUEUE_DB_ROUTE = DBRoute.of("sys");

    private ApiConstant() {
    }
}
