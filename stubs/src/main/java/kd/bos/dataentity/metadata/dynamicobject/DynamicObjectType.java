// Stand-in for the platform: the type of a dynamic object, named by its entity (or entry) key.
package kd.bos.dataentity.metadata.dynamicobject;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import host.Meta;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicObjectType implements Serializable {

    private final String name;

    /** Field specs from the entity metadata: key to {type, entity, ...}. */
    private final Map<String, Map<String, Object>> fields;

    public DynamicObjectType(String name) {
        this(name, Meta.fieldsOf(name));
    }

    public DynamicObjectType(String name, Map<String, Map<String, Object>> fields) {
        this.name = name;
        this.fields = fields == null ? Collections.emptyMap() : fields;
    }

    public String getName() {
        return name;
    }

    /** The spec of a field, or null when the metadata does not describe it. */
    public Map<String, Object> field(String key) {
        return fields.get(key.toLowerCase());
    }

    public Map<String, Map<String, Object>> fields() {
        return fields;
    }

    /** The row type of an entry of this type. */
    public DynamicObjectType entryType(String entryKey) {
        Map<String, Object> spec = field(entryKey);
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> rowFields = spec == null ? null : (Map<String, Map<String, Object>>) spec.get("fields");
        if (spec != null && "mulbasedata".equals(spec.get("type"))) {
            Map<String, Object> ref = new java.util.HashMap<>();
            ref.put("type", "basedata");
            ref.put("entity", spec.get("entity"));
            rowFields = java.util.Collections.singletonMap("fbasedataid", ref);
        }
        return new DynamicObjectType(entryKey.toLowerCase(), rowFields);
    }

    /** The entity's name to show (its metadata's displayName), else its number. */
    public LocaleString getDisplayName() {
        com.alibaba.fastjson.JSONObject meta = Meta.entity(name);
        String display = meta == null ? null : meta.getString("displayName");
        return new LocaleString(display != null ? display : name);
    }

    /** The properties the metadata describes. */
    public List<IDataEntityProperty> getProperties() {
        List<IDataEntityProperty> out = new ArrayList<>();
        for (String key : fields.keySet()) {
            out.add(() -> key);
        }
        return out;
    }
}
