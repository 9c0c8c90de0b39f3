// Stand-in for the platform: the integration utilities' string helpers.
package kd.bos.isc.util.misc;

public class StringUtil {

    /** The messages of an exception and its causes, joined. */
    public static String getCascadeMessage(Throwable e) {
        StringBuilder s = new StringBuilder();
        for (Throwable t = e; t != null; t = t.getCause() == t ? null : t.getCause()) {
            if (s.length() > 0) {
                s.append(" <- ");
            }
            s.append(t.getMessage() != null ? t.getMessage() : t.getClass().getName());
        }
        return s.toString();
    }
}
