package kd.bos.openapi.common.util;

import java.util.regex.Pattern;

/**
 * Request URLs with path variables, such as /users/{id}.
 */
public class PathVariableUtil {

    private static final Pattern PLACEHOLDER = Pattern.compile("\\{[^{}/]+\\}");

    private PathVariableUtil() {
    }

    /**
     * Whether the URL holds a {name} placeholder; null holds none.
     */
    public static boolean isPathVariableUri(String url) {
        return url != null && PLACEHOLDER.matcher(url).find();
    }

    /**
     * The URL with every placeholder replaced by "{}", so that URLs differing only in variable
     * names share one format: /users/{id} and /users/{uid} both give /users/{}.
     */
    public static String getPathVariableFormat(String url) {
        return PLACEHOLDER.matcher(url).replaceAll("{}");
    }
}
