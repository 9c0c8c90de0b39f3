package kd.bos.openapi.common.util;

import com.alibaba.fastjson.JSON;

/**
 * JSON text to plain values and back.
 */
public class OpenJsonUtil {

    private OpenJsonUtil() {
    }

    /**
     * The value the JSON text holds (maps, lists, numbers, text); empty text gives null, and text that
     * is not JSON is kept as it is.
     */
    public static Object fromJson(String json) {
        if (StringUtil.isEmpty(json)) {
            return null;
        }
        try {
            return JSON.parse(json);
        } catch (RuntimeException e) {
            return json;
        }
    }

    /**
     * Compact JSON of the value, null values kept, dates as date-time texts.
     */
    public static String toJson(Object value) {
        return JSON.toJSONString(value, com.alibaba.fastjson.serializer.SerializerFeature.WriteMapNullValue,
                com.alibaba.fastjson.serializer.SerializerFeature.WriteDateUseDateFormat);
    }
}
