package kd.bos.openapi.form.plugin.script.util;

/**
 * The roots of the script category tree.
 */
public class ScriptCategory {

    private ScriptCategory() {
    }

    /**
     * Whether the id is a root category: "OpenScript" or "OpenTools".
     */
    public static boolean isOpenCategoryRoot(String id) {
        return ScriptCategoryEnum.OPEN_SCRIPT_FUN.getId().equals(id) || ScriptCategoryEnum.OPEN_TOOLS.getId().equals(id);
    }
}
