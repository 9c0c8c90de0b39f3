package kd.bos.openapi.common.util;

import java.util.Collection;
import java.util.Map;

/**
 * XML texts of JSON-like values (maps, lists, plain values).
 */
public class XmlUtil {

    private XmlUtil() {
    }

    /**
     * The value as one element named rootName ("root" when empty): a map's entries become child
     * elements, a list repeats the element for each item, null gives an empty element.
     */
    public static String objectToXml(Object data, String rootName) {
        StringBuilder xml = new StringBuilder();
        element(xml, StringUtil.isEmpty(rootName) ? "root" : rootName, data);
        return xml.toString();
    }

    private static void element(StringBuilder xml, String name, Object value) {
        if (value instanceof Collection) {
            for (Object item : (Collection<?>) value) {
                element(xml, name, item);
            }
            return;
        }
        if (value == null) {
            xml.append('<').append(name).append("/>");
            return;
        }
        xml.append('<').append(name).append('>');
        if (value instanceof Map) {
            for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
                element(xml, String.valueOf(e.getKey()), e.getValue());
            }
        } else {
            xml.append(escape(String.valueOf(value)));
        }
        xml.append("</").append(name).append('>');
    }

    private static String escape(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
