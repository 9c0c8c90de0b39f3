// Stand-in for the platform: loose conversions; null and empty give 0, false and null.
package kd.bos.isc.util.dt;

import kd.bos.dataentity.entity.DynamicObject;

public class D {

    public static Long l(Object o) {
        if (o instanceof DynamicObject) {
            o = ((DynamicObject) o).getPkValue();
        }
        if (o instanceof Number) {
            return ((Number) o).longValue();
        }
        String s = o == null ? "" : o.toString().trim();
        return s.isEmpty() ? 0L : Long.valueOf(s);
    }

    public static Boolean x(Object o) {
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        String s = o == null ? "" : o.toString().trim();
        return "1".equals(s) || "true".equalsIgnoreCase(s);
    }

    public static int i(Object o) {
        return l(o).intValue();
    }

    public static String s(Object o) {
        return o == null ? null : o.toString();
    }
}
