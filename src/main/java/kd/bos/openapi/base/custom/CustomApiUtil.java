package kd.bos.openapi.base.custom;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

/**
 * Helpers of custom and script APIs.
 */
public class CustomApiUtil {

    private CustomApiUtil() {
    }

    /**
     * The example object of a custom API's body (entryKey bodyentryentity) or response rows: each row
     * under its parent (pid, 0 at the top) by name; a row with children is an object, or a one-item
     * list when multi-valued; a leaf is its example read as JSON (text that is not JSON stays text).
     */
    public static Object getCustomParams(String entryKey, DynamicObjectCollection rows) {
        return children(rows, "0", "bodyentryentity".equals(entryKey));
    }

    private static Map<String, Object> children(DynamicObjectCollection rows, String pid, boolean body) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (DynamicObject row : rows) {
            if (!pid.equals(row.getString("pid"))) {
                continue;
            }
            String name = row.getString(body ? "paramname" : "respparamname");
            String id = row.getString("id");
            boolean parent = rows.stream().anyMatch(r -> id.equals(r.getString("pid")));
            if (parent) {
                Map<String, Object> child = children(rows, id, body);
                out.put(name, row.getBoolean(body ? "is_req_mul_value" : "is_resp_mul_value") ? Collections.singletonList(child) : child);
            } else {
                out.put(name, example(row.getString(body ? "example" : "respexample")));
            }
        }
        return out;
    }

    private static Object example(String text) {
        if (text == null || text.isEmpty()) {
            return "";
        }
        try {
            return JSON.parse(text);
        } catch (RuntimeException e) {
            return text;
        }
    }
}
