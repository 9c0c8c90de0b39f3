package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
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

    /**
     * The value a JSON text holds (a JSONObject keeping the text's key order, a JSONArray or a plain
     * value); null for a null or blank text. A text that is not JSON throws.
     */
    public static Object parseJson(String text) {
        return text == null || text.trim().isEmpty() ? null : JSON.parse(text, Feature.OrderedField);
    }

    /**
     * Pretty-printed JSON, null values kept, dates as date-time texts.
     */
    public static String format(Object value) {
        return JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat);
    }
}
