package kd.bos.openapi.form.util;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.id.ID;
import kd.bos.openapi.common.constant.ApiOperationType;

/**
 * Helpers shared by the API forms.
 */
public class ApiPluginUtil {

    private ApiPluginUtil() {
    }

    /**
     * The version of the platform the module runs on (system property cosmic.version), "" when unknown.
     */
    public static String getCosmicVer() {
        return System.getProperty("cosmic.version", "");
    }

    /**
     * The response rows as a query answers them: the envelope status, errorCode, message and data,
     * data holding filter, lastPage, pageNo, pageSize, totalCount and the list rows, which holds the
     * given rows (their top rows moved under it, levels counted from there). Another operation's
     * rows are given back as they are.
     */
    public static DynamicObjectCollection buildQueryEntryData(String op, DynamicObjectCollection respRows) {
        if (!ApiOperationType.QUERY.getOp().equalsIgnoreCase(op)) {
            return respRows;
        }
        DynamicObjectCollection out = new DynamicObjectCollection(respRows.getDynamicObjectType(), null);
        add(out, 0L, 1, "status", "Boolean", "true");
        add(out, 0L, 1, "errorCode", "String", "\"0\"");
        add(out, 0L, 1, "message", "String", "\"\"");
        long data = add(out, 0L, 1, "data", "Object", "{}");
        add(out, data, 2, "filter", "String", "\"\"");
        add(out, data, 2, "lastPage", "Boolean", "true");
        add(out, data, 2, "pageNo", "Integer", "1");
        add(out, data, 2, "pageSize", "Integer", "10");
        add(out, data, 2, "totalCount", "Integer", "1");
        long rows = add(out, data, 2, "rows", "Entries", "[]");
        out.get(out.size() - 1).set("is_resp_mul_value", true);
        for (DynamicObject row : respRows) {
            DynamicObject copy = row.copy();
            boolean top = "0".equals(row.getString("pid"));
            copy.set("pid", top ? rows : row.getLong("pid"));
            copy.set("resp_level", level(respRows, row) + 2);
            out.add(copy);
        }
        return out;
    }

    private static long add(DynamicObjectCollection out, long pid, int level, String name, String type, String example) {
        DynamicObject row = new DynamicObject(out.getDynamicObjectType());
        long id = ID.genLongId();
        row.set("id", id);
        row.set("pid", pid);
        row.set("resp_level", level);
        row.set("respparamname", name);
        row.set("respparamtype", type);
        row.set("respexample", example);
        out.add(row);
        return id;
    }

    /** 1 for a top row, one more for each parent above. */
    private static int level(DynamicObjectCollection rows, DynamicObject row) {
        int level = 1;
        for (String pid = row.getString("pid"); !"0".equals(pid); level++) {
            String parent = pid;
            pid = rows.stream().filter(r -> parent.equals(r.getString("id"))).map(r -> r.getString("pid")).findFirst().orElse("0");
        }
        return level;
    }
}
