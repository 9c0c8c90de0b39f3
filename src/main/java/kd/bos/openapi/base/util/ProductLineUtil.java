package kd.bos.openapi.base.util;

/**
 * The product line this installation belongs to, sent with every call to the resource cloud so
 * that it answers with that line's APIs. It is the system property {@code openapi.productline}.
 */
public class ProductLineUtil {

    public static final String PRODUCT_LINE = "openapi.productline";

    private ProductLineUtil() {
    }

    public static String getProductLine() {
        return System.getProperty(PRODUCT_LINE);
    }
}
