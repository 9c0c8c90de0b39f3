package kd.bos.openapi.api.util;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The services behind operation APIs, by operation key, with the shape of the data their result
 * carries.
 */
public enum ApiService {

    SAVE("save"),
    OPERATE("");

    private final String op;

    ApiService(String op) {
        this.op = op;
    }

    /**
     * The service of that operation; any operation without its own service is a plain operation.
     */
    public static ApiService getTypeByOp(String op) {
        return SAVE.op.equalsIgnoreCase(op) ? SAVE : OPERATE;
    }

    /**
     * An example of the data of a successful result: the rows handled with their counts, plus the
     * filter used and the total for operations that select rows by a filter (all but save).
     */
    public Object getResultType() {
        Map<String, Object> data = new LinkedHashMap<>();
        if (this != SAVE) {
            data.put("filter", "");
            data.put("totalCount", 0);
        }
        data.put("successCount", 0);
        data.put("failCount", 0);
        data.put("result", new ArrayList<>());
        return data;
    }
}
