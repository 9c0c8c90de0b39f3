/*
 * Catalogues sample scripts, with each constant binding a script category, a sequence number and a
 * dotted number such as "DB.execute". Each constant's getScriptItem builds a ScriptItem holding
 * its id, number, localized name and author, its parent category as the group, and Markdown help
 * text from getFileContent. That help text is loaded from classpath files named after the number
 * and a language. The loader tries the user's language, then the platform default, then Chinese,
 * and keeps any content it finds in a local cache for two days.
 */
package kd.bos.openapi.form.plugin.script.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.Deque;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.lang.Lang;
import kd.bos.openapi.base.util.LocalCacheUtil;
import kd.bos.openapi.common.util.IOUtil;
import kd.bos.servicehelper.inte.InteServiceHelper;

/**
 * <pre>
 * 脚本项
 * </pre>
 */
public enum ScriptItemEnum {
    // 脚本项
    DB_EXECUTE(ScriptCategoryEnum.DB, 1, "DB.execute") {
        // Every constant follows this same build. Identity comes from the constructor, name and
        // author come from localized resources, and content is keyed by the number, so DB_EXECUTE
        // reads help files whose names start with "DB.execute_".
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("执行插入/删除", "ScriptItemEnum_0", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    /**
     * Sequence 2 under DB gives the id "OpenScript-1-1-2". The sequence only shapes the id, while
     * the number picks the help file.
     */
    DB_EXECUTE_BATCH(ScriptCategoryEnum.DB, 2, "DB.executeBatch") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("执行批量插入/删除", "ScriptItemEnum_2", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    DB_UPDATE(ScriptCategoryEnum.DB, 3, "DB.update") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("执行更新", "ScriptItemEnum_3", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    DB_QUERY_ONE(ScriptCategoryEnum.DB, 4, "DB.queryOne") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("执行查询", "ScriptItemEnum_4", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    DB_QUERY_LIST(ScriptCategoryEnum.DB, 5, "DB.queryList") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("执行查询", "ScriptItemEnum_4", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    /**
     * MS items hang under the MS category "OpenScript-2-1", so this one gets the id
     * "OpenScript-2-1-1". It can reuse sequence 1 from DB_EXECUTE without clashing because the
     * parent prefixes differ.
     */
    MS_INVOKE_BOS_SERVICE(ScriptCategoryEnum.MS, 1, "MS.invokeBosService") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("平台微服务调用", "ScriptItemEnum_5", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    MS_INVOKE_BIZ_SERVICE(ScriptCategoryEnum.MS, 2, "MS.invokeBizService") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("业务微服务调用", "ScriptItemEnum_6", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    MS_INVOKE_SERVICE(ScriptCategoryEnum.MS, 3, "MS.invokeService") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("二开业务微服务调用", "ScriptItemEnum_7", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    /**
     * The group set here is the JSON category constant itself, so callers can walk upward through
     * ScriptCategoryEnum.getParent to JSON_TOOL and then the root.
     */
    JSON_TO_JSON_STRING(ScriptCategoryEnum.JSON, 1, "JSON.toJSONString") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("对象转JSON字符串", "ScriptItemEnum_8", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    /**
     * Content lookup for "JSON.parse" tries "/help/docs/JSON.parse_" plus each queued language
     * plus ".md". If no variant exists, the item's content is null.
     */
    JSON_PARSE(ScriptCategoryEnum.JSON, 2, "JSON.parse") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("JSON字符串转Object", "ScriptItemEnum_15", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("李四", "ScriptItemEnum_13", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },
    JSON_PARSEOBJECT(ScriptCategoryEnum.JSON, 3, "JSON.parseObject") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("JSON字符串转JSONObject", "ScriptItemEnum_16", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("李四", "ScriptItemEnum_13", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },

    JSON_PARSARRAY(ScriptCategoryEnum.JSON, 4, "JSON.parseArray") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                .setId(this.getId())
                .setNumber(this.getNumber())
                .setName(ResManager.loadKDString("JSON字符串转JSONArray", "ScriptItemEnum_17", BOS_OPEN_FORMPLUGIN))
                .setGroup(this.getParent())
                .setAuthor(ResManager.loadKDString("李四", "ScriptItemEnum_13", BOS_OPEN_FORMPLUGIN))
                .setContent(getFileContent(this.getNumber()));
        }
    },

    /**
     * This item belongs to the OpenTools branch rather than OpenScript, so its id is
     * "OpenTools-1-1-1".
     */
    API_SDK_UTIL_INVOKE(ScriptCategoryEnum.API_SDK_UTIL, 1, "OpenApiSdkUtil.invoke") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                    .setId(this.getId())
                    .setNumber(this.getNumber())
                    .setName(ResManager.loadKDString("API调用", "ScriptItemEnum_9", BOS_OPEN_FORMPLUGIN))
                    .setGroup(this.getParent())
                    .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                    .setContent(getFileContent(this.getNumber()));
        }
    },
    API_SDK_UTIL_QUERY(ScriptCategoryEnum.API_SDK_UTIL, 2, "OpenApiSdkUtil.query") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                    .setId(this.getId())
                    .setNumber(this.getNumber())
                    .setName(ResManager.loadKDString("API调用 (查询操作)", "ScriptItemEnum_10", BOS_OPEN_FORMPLUGIN))
                    .setGroup(this.getParent())
                    .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                    .setContent(getFileContent(this.getNumber()));
        }
    },

    /**
     * FILTERVALUE is a direct child of "OpenScript", so this item's id is one segment shorter than
     * most: "OpenScript-5-1".
     */
    FILTER_VALUE_EXAMPLE(ScriptCategoryEnum.FILTERVALUE, 1, "ScriptFilterExample") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                    .setId(this.getId())
                    .setNumber(this.getNumber())
                    .setName(ResManager.loadKDString("比较常量示例", "ScriptItemEnum_11", BOS_OPEN_FORMPLUGIN))
                    .setGroup(this.getParent())
                    .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                    .setContent(getFileContent(this.getNumber()));
        }
    },

    /**
     * Help text for this item is looked up under the number "DynamicObjectUtil.toMap", independent
     * of its id "OpenScript-4-1-1".
     */
    DY_TOMAP(ScriptCategoryEnum.DYNAMICOBJECT_UTIL, 1, "DynamicObjectUtil.toMap") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                    .setId(this.getId())
                    .setNumber(this.getNumber())
                    .setName(ResManager.loadKDString("单个动态对象转map", "ScriptItemEnum_12", BOS_OPEN_FORMPLUGIN))
                    .setGroup(this.getParent())
                    .setAuthor(ResManager.loadKDString("李四", "ScriptItemEnum_13", BOS_OPEN_FORMPLUGIN))
                    .setContent(getFileContent(this.getNumber()));
        }
    },

    DY_TOLISTMAP(ScriptCategoryEnum.DYNAMICOBJECT_UTIL, 2, "DynamicObjectUtil.toListMap") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                    .setId(this.getId())
                    .setNumber(this.getNumber())
                    .setName(ResManager.loadKDString("动态对象数组转map", "ScriptItemEnum_14", BOS_OPEN_FORMPLUGIN))
                    .setGroup(this.getParent())
                    .setAuthor(ResManager.loadKDString("李四", "ScriptItemEnum_13", BOS_OPEN_FORMPLUGIN))
                    .setContent(getFileContent(this.getNumber()));
        }
    },

    /**
     * The sequence given is 2, so the id is "OpenScript-6-1-2" even though THROW has no other
     * item.
     */
    THROW_EX(ScriptCategoryEnum.THROW, 2, "Throw.ex") {
        @Override
        public ScriptItem getScriptItem() {
            return ScriptItem.build()
                    .setId(this.getId())
                    .setNumber(this.getNumber())
                    .setName(ResManager.loadKDString("抛出异常", "ScriptItemEnum_18", BOS_OPEN_FORMPLUGIN))
                    .setGroup(this.getParent())
                    .setAuthor(ResManager.loadKDString("张三", "ScriptItemEnum_1", BOS_OPEN_FORMPLUGIN))
                    .setContent(getFileContent(this.getNumber()));
        }
    },
    ;

    /**
     * Cache region name under which every loaded help text is stored, keyed by number and
     * language.
     */
    private static final String OPEN_API_SCRIPT_DOCUMENT = "OpenAPI_Script_Document";
    /**
     * 2 * 24 * 60 * 60 = 172800 seconds, which is two days before a cached help text expires.
     */
    private static final int TIME_OUT_IN_SECONDS = 2 * 24 * 60 * 60;
    private final String id;
    private final String number;
    private final ScriptCategoryEnum parent;
    /**
     * Resource project name passed with each localized string key in getScriptItem.
     */
    private static final String BOS_OPEN_FORMPLUGIN = "bos-open-formplugin";

    /**
     * Builds the id from the parent's id, "-" and seq, so DB with 1 gives "OpenScript-1-1-1". Seq
     * is not stored otherwise, and ids stay distinct only while no two constants share both parent
     * and seq.
     */
    ScriptItemEnum(ScriptCategoryEnum parent, int seq, String number) {
        this.id = parent.getId() + "-" + seq;
        this.number = number;
        this.parent = parent;
    }

    public String getId() {
        return id;
    }

    public String getNumber() {
        return number;
    }

    public ScriptCategoryEnum getParent() {
        return parent;
    }

    /**
     * Each constant implements this by building a new ScriptItem on every call, and its content
     * read may go to the cache or the classpath.
     */
    public abstract ScriptItem getScriptItem();

    /**
     * 返回帮助文档内容
     * 文件内容是md语法
     */
    public static String getFileContent(String number) {
        // 依次按用户多语 -> 默认多语 -> 中文的顺序, 返回支持的语言版本文件。
        Deque<String> langDeque = new ArrayDeque<>(3);
        // The deque is still empty at this point, so the current user's language goes first
        // without a duplicate check.
        langDeque.addLast(Lang.get().toString());
        // addLast skips a language that is already queued. When the user's language equals the
        // default, the deque ends up with two entries and no file is probed twice.
        addLast(langDeque, InteServiceHelper.getDefaultLangNumber());
        addLast(langDeque, Lang.zh_CN.toString());

        return getFileContent(number, langDeque);
    }

    private static void addLast(Deque<String> langDeque, String lang) {
        // Deque.contains compares with equals, so duplicates are detected by the language string.
        if (!langDeque.contains(lang)) {
            langDeque.addLast(lang);
        }
    }

    /**
     * Consumes the deque: it pops the next language, tries "<number>_<lang>", and recurses on a
     * miss until the deque is empty. For DB.update with user language en_US and default zh_CN, it
     * tries DB.update_en_US and then DB.update_zh_CN. A deque must therefore not be reused across
     * calls.
     */
    private static String getFileContent(String number, Deque<String> langDeque) {
        if (langDeque.isEmpty()) {
            return null;
        }

        String numberLang = number + '_' + langDeque.pop();
        String content = getFileContentByLang(numberLang);

        if (content == null) {
            return getFileContent(number, langDeque);
        }

        return content;
    }

    private static String getFileContentByLang(String numberLang) {
        // A cache hit returns immediately. Only found content is cached, so a file missing for
        // some language is probed on the classpath again on every call.
        String mdContent = (String) LocalCacheUtil.getCacheByKey(OPEN_API_SCRIPT_DOCUMENT, numberLang);
        if (mdContent != null) {
            return mdContent;
        }
        // Absolute classpath path, e.g. "/help/docs/DB.execute_" followed by the language string
        // and ".md".
        String filePath = "/help/docs/" + numberLang + ".md";

        // Try-with-resources closes the stream. A null stream means there is no file for this
        // language, and the null return sends the caller on to the next language.
        try (InputStream inputStream = ScriptItemEnum.class.getResourceAsStream(filePath)) {
            if (inputStream == null) {
                return null;
            }

            // The text is decoded as UTF-8 and stored for TIME_OUT_IN_SECONDS before being
            // returned, so later calls for the same number and language skip the file read.
            mdContent = IOUtil.getString(inputStream, StandardCharsets.UTF_8);
            LocalCacheUtil.setCacheByKey(OPEN_API_SCRIPT_DOCUMENT, numberLang, mdContent, TIME_OUT_IN_SECONDS);
            return mdContent;
        } catch (IOException e) {
            // ignore
        }

        // Reached only after an IOException while reading or closing. That case is treated like a
        // missing file, so the next language is tried.
        return null;
    }

}
