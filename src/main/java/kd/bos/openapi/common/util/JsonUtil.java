package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

/**
 * JSON texts of values.
 */
public class JsonUtil {

    private JsonUtil() {
    }

    /**
     * Compact JSON with map keys sorted, so equal maps give equal texts (callers use it as a key).
     */
    public static String toJsonString(Object value) {
        return JSON.toJSONString(value, SerializerFeature.MapSortField);
    }
}
