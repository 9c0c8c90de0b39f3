// Stand-in host: reads the module's form and entity metadata (forms/<id>.json, entities/<entity>.json).
package host;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

public final class Meta {

    private static final Map<String, JSONObject> CACHE = new ConcurrentHashMap<>();

    private Meta() {
    }

    /** The form's metadata, or null when the module has none for that id. */
    public static JSONObject form(String formId) {
        return formId == null ? null : load("forms/" + formId + ".json");
    }

    /** The entity's metadata, or null; an entity with an "alias" is that entity under another number. */
    public static JSONObject entity(String entity) {
        JSONObject e = entity == null ? null : load("entities/" + entity.toLowerCase() + ".json");
        return e != null && e.getString("alias") != null ? entity(e.getString("alias")) : e;
    }

    /** The number an entity is stored under (its alias, or itself). */
    public static String stored(String entity) {
        JSONObject e = load("entities/" + entity.toLowerCase() + ".json");
        return e != null && e.getString("alias") != null ? stored(e.getString("alias")) : entity.toLowerCase();
    }

    /** The field specs of an entity, keys in lower case; entries carry their row fields. */
    @SuppressWarnings("unchecked")
    public static Map<String, Map<String, Object>> fieldsOf(String entity) {
        JSONObject e = entity(entity);
        if (e == null || e.getJSONObject("fields") == null) {
            return Collections.emptyMap();
        }
        return lower((Map<String, Object>) (Map<?, ?>) e.getJSONObject("fields"));
    }

    @SuppressWarnings("unchecked")
    private static Map<String, Map<String, Object>> lower(Map<String, Object> fields) {
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Map.Entry<String, Object> f : fields.entrySet()) {
            Map<String, Object> spec = new LinkedHashMap<>((Map<String, Object>) f.getValue());
            if (spec.get("fields") instanceof Map) {
                spec.put("fields", lower((Map<String, Object>) spec.get("fields")));
            }
            out.put(f.getKey().toLowerCase(), spec);
        }
        return out;
    }

    private static JSONObject load(String path) {
        JSONObject hit = CACHE.get(path);
        if (hit != null) {
            return hit;
        }
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream(path)) {
            if (in == null) {
                return null;
            }
            JSONObject json = JSON.parseObject(new String(readAll(in), StandardCharsets.UTF_8));
            CACHE.put(path, json);
            return json;
        } catch (IOException e) {
            throw new IllegalStateException("cannot read " + path, e);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
