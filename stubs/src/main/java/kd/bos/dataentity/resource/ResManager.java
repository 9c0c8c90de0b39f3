// Stand-in for the platform: returns the given text (there is one language), filling %s arguments.
package kd.bos.dataentity.resource;

public class ResManager {

    public static String loadKDString(String text, String key, String project, Object... args) {
        return args == null || args.length == 0 ? text : String.format(text, args);
    }

    public static String loadKDString(String text, String key, String project) {
        return text;
    }
}
