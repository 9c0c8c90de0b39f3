/*
 * Defines a fixed tree of script categories, where each id encodes its position through
 * hyphen-separated segments: "OpenScript-1-1" sits under "OpenScript-1", which sits under
 * "OpenScript". Each constant pairs such an id with a multi-language display name, which getName
 * resolves on demand. getParentId derives a parent id by cutting off the last hyphen segment, and
 * getParent turns that id back into a constant by scanning all values. The tree structure
 * therefore lives only in the id strings.
 */
package kd.bos.openapi.form.plugin.script.util;

import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.openapi.common.constant.MultiLangEnumBridge;
import kd.bos.openapi.common.util.CollectionUtil;

/**
 * <pre>
 * 脚本分类
 * </pre>
 */
public enum ScriptCategoryEnum {
    // 脚本分类
    OPEN_SCRIPT_FUN("OpenScript", new MultiLangEnumBridge("OpenAPI脚本", "ScriptCategoryEnum_0", "bos-open-formplugin")),
    /**
     * Ids must be unique across the enum, because getParent throws when the id it looks up matches
     * more than one constant.
     */
    DB_OP("OpenScript-1", new MultiLangEnumBridge("数据库操作", "ScriptCategoryEnum_1", "bos-open-formplugin")),
    DB("OpenScript-1-1", new MultiLangEnumBridge("DB", "ScriptCategoryEnum_2", "bos-open-formplugin")),
    MICRO_SERVICE("OpenScript-2", new MultiLangEnumBridge("微服务", "ScriptCategoryEnum_3", "bos-open-formplugin")),
    MS("OpenScript-2-1", new MultiLangEnumBridge("MS", "ScriptCategoryEnum_4", "bos-open-formplugin")),
    JSON_TOOL("OpenScript-3", new MultiLangEnumBridge("JSON工具", "ScriptCategoryEnum_5", "bos-open-formplugin")),
    JSON("OpenScript-3-1", new MultiLangEnumBridge("JSON", "ScriptCategoryEnum_6", "bos-open-formplugin")),
    DYNAMICOBJECT("OpenScript-4", new MultiLangEnumBridge("动态对象", "ScriptCategoryEnum_13", "bos-open-formplugin")),
    DYNAMICOBJECT_UTIL("OpenScript-4-1", new MultiLangEnumBridge("DynamicObjectUtil", "ScriptCategoryEnum_14", "bos-open-formplugin")),
    TOOLS("OpenScript-6", new MultiLangEnumBridge("工具", "ScriptCategoryEnum_15", "bos-open-formplugin")),
    THROW("OpenScript-6-1", new MultiLangEnumBridge("Throw", "ScriptCategoryEnum_16", "bos-open-formplugin")),
    FILTERVALUE("OpenScript-5", new MultiLangEnumBridge("比较常量示例", "ScriptCategoryEnum_12", "bos-open-formplugin")),
    OPEN_TOOLS("OpenTools", new MultiLangEnumBridge("OpenAPI工具", "ScriptCategoryEnum_7", "bos-open-formplugin")),
    API_SDK("OpenTools-1", new MultiLangEnumBridge("API SDK", "ScriptCategoryEnum_8", "bos-open-formplugin")),
    API_SDK_UTIL("OpenTools-1-1", new MultiLangEnumBridge("OpenApiSdkUtil", "ScriptCategoryEnum_9", "bos-open-formplugin")),
    ;
    private final String id;
    private final MultiLangEnumBridge multiLangEnumBridge;

    /**
     * The display name is held as a bridge rather than a string, so the text is resolved in the
     * caller's language each time getName runs.
     */
    ScriptCategoryEnum(String id, MultiLangEnumBridge multiLangEnumBridge) {
        this.id = id;
        this.multiLangEnumBridge = multiLangEnumBridge;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return multiLangEnumBridge.loadKDString();
    }

    /**
     * Returns null for a root category. Otherwise it returns the single constant whose id equals
     * getParentId(); for example, DB ("OpenScript-1-1") resolves to DB_OP ("OpenScript-1").
     */
    public ScriptCategoryEnum getParent() {
        if (ScriptCategory.isOpenCategoryRoot(getId())) {
            return null;
        }

        String parentId = getParentId();
        List<ScriptCategoryEnum> enumList =
                Arrays.stream(ScriptCategoryEnum.values()).filter(it -> it.getId().equals(parentId)).collect(Collectors.toList());
        // No match means a category id has no parent constant, and more than one match means a
        // duplicate id. Both cases throw IllegalArgumentException with a localized message naming
        // this category.
        if (CollectionUtil.isEmpty(enumList)) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("脚本分类 %1$s 未找到上级。", "ScriptCategoryEnum_10", "bos-open-formplugin"), multiLangEnumBridge.loadKDString()));
        } else if (enumList.size() != 1) {
            throw new IllegalArgumentException(String.format(ResManager.loadKDString("脚本分类 %1$s 的 id : %2$s 已存在。", "ScriptCategoryEnum_11", "bos-open-formplugin"), multiLangEnumBridge.loadKDString(), id));
        } else {
            return enumList.get(0);
        }
    }

    public String getParentId() {
        // Roots get "0". Any other id is cut at its last hyphen, so "OpenTools-1-1" gives
        // "OpenTools-1" and "OpenScript-5" gives "OpenScript".
        return ScriptCategory.isOpenCategoryRoot(getId()) ? "0" : id.substring(0, id.lastIndexOf('-'));
    }
}
