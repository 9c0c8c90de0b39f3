package kd.bos.openapi.base.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;

/**
 * Plain views of data entities.
 */
public class DynamicObjectUtil {

    private DynamicObjectUtil() {
    }

    /**
     * The entity's properties as a map: referenced entities as maps, entry rows as lists of maps,
     * multi-language texts as the current language's text; null for null.
     */
    public static Map<String, Object> serializeToMap(DynamicObject data) {
        if (data == null) {
            return null;
        }
        Map<String, Object> map = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : data.getValues().entrySet()) {
            map.put(e.getKey(), plain(e.getValue()));
        }
        return map;
    }

    private static Object plain(Object value) {
        if (value instanceof DynamicObject) {
            return serializeToMap((DynamicObject) value);
        }
        if (value instanceof ILocaleString) {
            return ((ILocaleString) value).getLocaleValue();
        }
        if (value instanceof Collection) {
            List<Object> rows = new ArrayList<>();
            for (Object row : (Collection<?>) value) {
                rows.add(plain(row));
            }
            return rows;
        }
        return value;
    }
}
