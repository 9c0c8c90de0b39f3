package kd.bos.openapi.base.dts;

import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

/**
 * The module's data transfer (.dts) format: a JSON array with one item per record,
 * {"entity": number, "data": {property: value}}; entry rows are arrays of such data, a reference is
 * its key, a multi-language text is its map of language to text and a date is its epoch millis.
 */
public enum DtsUtil {

    INSTANCE;

    public void doExport(List<DynamicObject> list, Writer writer) throws IOException {
        List<Map<String, Object>> items = new ArrayList<>();
        for (DynamicObject o : list) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("entity", o.getDynamicObjectType().getName());
            item.put("data", data(o));
            items.add(item);
        }
        writer.write(JSON.toJSONString(items, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue));
    }

    private static Map<String, Object> data(DynamicObject o) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", o.getPkValue());
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(data(row));
                }
                v = rows;
            } else if (v instanceof DynamicObject) {
                v = ((DynamicObject) v).getPkValue();
            } else if (v instanceof LocaleString) {
                v = new LinkedHashMap<>((LocaleString) v);
            } else if (v instanceof Date) {
                v = ((Date) v).getTime();
            }
            out.put(p.getName(), v);
        }
        return out;
    }
}
