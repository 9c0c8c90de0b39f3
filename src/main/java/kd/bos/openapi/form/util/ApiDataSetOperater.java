package kd.bos.openapi.form.util;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Exports the stored data of APIs of one entity as SQL scripts that put it back.
 */
public class ApiDataSetOperater {

    private final String entityName;

    public ApiDataSetOperater(String entityName) {
        this.entityName = entityName;
    }

    /**
     * One script a stored API of those ids: maps with "sql" (its delete and insert statements, the
     * record in table t_&lt;entity&gt; and each entry's rows in t_&lt;entity&gt;_&lt;entry&gt;, a property
     * p in column fp) and "number" (the API's number). Ids not found are left out.
     */
    public List<Map<String, Object>> getExpDataSetSqlWithIds(List<String> ids) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject api : BusinessDataServiceHelper.load(ids.toArray(), kd.bos.entity.EntityMetadataCache.getDataEntityType(entityName))) {
            StringBuilder sql = new StringBuilder();
            String table = "t_" + entityName;
            String id = literal(api.getPkValue());
            sql.append("DELETE FROM ").append(table).append(" WHERE fid = ").append(id).append(";\n");
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("id", api.getPkValue());
            for (IDataEntityProperty p : api.getDynamicObjectType().getProperties()) {
                Object v = api.get(p.getName());
                if (v instanceof DynamicObjectCollection) {
                    String entryTable = table + "_" + p.getName();
                    sql.append("DELETE FROM ").append(entryTable).append(" WHERE fid = ").append(id).append(";\n");
                    for (DynamicObject entry : (DynamicObjectCollection) v) {
                        Map<String, Object> entryRow = new LinkedHashMap<>();
                        entryRow.put("id", api.getPkValue());
                        entryRow.put("entryid", entry.getPkValue());
                        for (IDataEntityProperty ep : entry.getDynamicObjectType().getProperties()) {
                            entryRow.put(ep.getName(), entry.get(ep.getName()));
                        }
                        insert(sql, entryTable, entryRow);
                    }
                } else {
                    row.put(p.getName(), v);
                }
            }
            insert(sql, table, row);
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("sql", sql.toString());
            item.put("number", api.getString("number"));
            out.add(item);
        }
        return out;
    }

    private static void insert(StringBuilder sql, String table, Map<String, Object> row) {
        List<String> cols = new ArrayList<>();
        List<String> vals = new ArrayList<>();
        row.forEach((k, v) -> {
            cols.add("f" + k);
            vals.add(literal(v));
        });
        sql.append("INSERT INTO ").append(table).append(" (").append(String.join(", ", cols)).append(") VALUES (")
                .append(String.join(", ", vals)).append(");\n");
    }

    /** A SQL literal: numbers as they are, a reference by its key, text quoted (a multi-language text in its default language). */
    private static String literal(Object v) {
        if (v instanceof DynamicObject) {
            v = ((DynamicObject) v).getPkValue();
        } else if (v instanceof LocaleString) {
            v = ((LocaleString) v).getDefaultItem();
        } else if (v instanceof Date) {
            v = new java.sql.Timestamp(((Date) v).getTime()).toString();
        } else if (v instanceof Boolean) {
            v = (Boolean) v ? "1" : "0";
        }
        if (v == null) {
            return "NULL";
        }
        return v instanceof Number ? v.toString() : "'" + v.toString().replace("'", "''") + "'";
    }
}
