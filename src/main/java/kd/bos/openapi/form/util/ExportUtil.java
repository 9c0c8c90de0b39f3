/*
 * Exports entity data as .dts files for download. export takes selected list rows, queries their
 * ids and service types, and loads the full objects. For openapi_apilist it groups them per API
 * service type and clears the fields named in a system parameter. It then writes all objects to
 * one file, or writes each object to its own file and compresses those files into a zip. exportDts
 * serializes through DtsUtil into a UTF-8 buffer, stores it in the temp-file cache, and opens a
 * one-time attachment URL unless the file is part of a zip. File names come from generateFileName
 * and have every character matched by ILLEGAL_CHAR_PATTERN stripped out.
 */
package kd.bos.openapi.form.util;

import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import kd.bos.attachment.DisposableUrlParam;
import kd.bos.cache.CacheFactory;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IMetadata;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;
import kd.bos.isc.util.misc.Hash;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.base.dts.DtsUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.servicehelper.AttachmentServiceHelper;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 功能: 导出
 */
public class ExportUtil {


    /**
     * Used only by createTxt, to log a failed write before it is rethrown.
     */
    private static final Log LOG = LogFactory.getLog(ExportUtil.class);

    /**
     * Extension added to each single export file; the zip branch appends ".zip" to its own name
     * instead.
     */
    private static final String DTS_SUFFIX = ".dts";

    /**
     * Matches any whitespace, the slash and backslash, : * ? " < > | and @ # $ % ^ ! & ` '.
     * Parentheses and underscores are not matched, so the "(entity)_" parts of generated names
     * survive.
     */
    private static final Pattern ILLEGAL_CHAR_PATTERN = Pattern.compile("[\\s\\\\/:*?\"<>|@#$%^!&`']");

    /** 批量压缩最大时间 300秒 */
    public static final int COMPRESS_SECOND = 5 * 60;

    /**
     * Passes an empty app name, so the zip name has no app segment.
     */
    public static void export(IFormView view, ListSelectedRowCollection selectRows, boolean isZip) {
        export(view, selectRows, isZip, "");
    }

    /**
     * A null or empty list fails with Data_NotFound (code 1500). Any exception inside the try,
     * including one from view.openUrl, is wrapped as an ERROR OpenApiException carrying the
     * cause's message. The returned value is the cache URL, not the one-time URL.
     */
    public static String exportDts(IFormView view, List<DynamicObject> list, boolean isZip) {
        if (CollectionUtil.isEmpty(list)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("没有找到要导出的数据。", "ExportUtil_0", ResSystemType.FORM_PLUGIN.getType(),
                    new Object[0]), 1500);
        }
        // The file content is encoded as UTF-8, whatever the platform default encoding.
        try (ByteArrayOutputStream output = new ByteArrayOutputStream(); Writer writer = new OutputStreamWriter(output, StandardCharsets.UTF_8)) {
            exportDts(list, writer);
            // The OutputStreamWriter buffers encoded characters, so without this flush toByteArray
            // could miss the tail of the content.
            writer.flush();
            byte[] bytes = output.toByteArray();

            try (InputStream input = new ByteArrayInputStream(bytes)) {

                // The name is built from the whole list, so a one-element list gets the per-object
                // name with name, number or id.
                String fileName = generateFileName(list) + DTS_SUFFIX;

                // The plain cache URL returned here is what export's zip branch collects and
                // passes to compress.
                String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, input, 1800);

                if (!isZip) {
                    // With isZip the caller opens one combined link later, so nothing is opened
                    // here per file.
                    String oneTimeUrl = genCustomAttachUrl(url, true);
                    view.openUrl(oneTimeUrl);
                }
                return url;
            }
        } catch (Exception e) {
            throw new OpenApiException(e, ApiErrorCode.ERROR,
                    ResManager.loadKDString("导出失败，原因：%s", "ExportUtil_1", ResSystemType.FORM_PLUGIN.getType(), new Object[]{e.getMessage()}));
        }
    }

    /**
     * Writes straight to the caller's writer; the caller owns it and must flush and close it.
     */
    public static void exportDts(List<DynamicObject> list, Writer writer) throws IOException {
        DtsUtil.INSTANCE.doExport(list, writer);
    }

    public static String generateFileName(List<DynamicObject> list) {
        return generateFileName(list, "");
    }

    /**
     * Needs a non-empty list, because list.get(0) supplies the type. Example: two objects of
     * display name "My API", entity "openapi_x", empty app name and session hash "h" give "My
     * API(openapi_x)_h", which becomes "MyAPI(openapi_x)_h" once the space is stripped.
     */
    public static String generateFileName(List<DynamicObject> list, String appName) {

        DynamicObjectType dynamicObjectType = list.get(0).getDynamicObjectType();
        String displayName = dynamicObjectType.getDisplayName().getLocaleValue();
        String entityName = dynamicObjectType.getName().trim();
        // Uses a hash of the global session id rather than the raw id inside the name.
        String sessionId = Hash.mur16(RequestContext.get().getGlobalSessionId());
        String fileName;
        // With more than one object there is no single id, name or number, so only the entity
        // appears in the name.
        if (list.size() > 1) {
            StringBuilder sb = new StringBuilder();
            if (StringUtil.isEmpty(appName)) {
                fileName = sb.append(displayName).append("(").append(entityName).append(")_").append(sessionId).toString();
            } else {
                fileName = sb.append(displayName).append("(").append(entityName).append(")_").append(appName).append("_").append(sessionId).toString();
            }
        } else {
            DynamicObject dObject = list.get(0);

            fileName = generateSingleObjectFileName(dObject, displayName, entityName, sessionId, appName);
        }
        // Stripping runs on the whole name, including the display name, object name and app name.
        return removeIllegalChar(fileName);
    }

    private static String generateSingleObjectFileName(DynamicObject dObject, String displayName, String entityName, String sessionId) {
        return generateSingleObjectFileName(dObject, displayName, entityName, sessionId, "");
    }

    /**
     * Falls back to the id when either the name or the number is empty. Example: name "Query",
     * number "q01", app "app1", hash "h" give "Disp_Query(q01)_app1_h"; with an empty number they
     * give "Disp_<id>_app1_h".
     */
    private static String generateSingleObjectFileName(DynamicObject dObject, String displayName, String entityName, String sessionId, String appName) {
        String id = dObject.getString("id");
        String number = dObject.getString("number");
        String name = dObject.getString("name");
        StringBuilder sb = new StringBuilder();
        String fileName;
        if (StringUtil.isEmpty(name) || StringUtil.isEmpty(number)) {
            if (StringUtil.isEmpty(appName)) {
                fileName = sb.append(displayName).append("_").append(id).append("_").append(sessionId).toString();
            } else {
                fileName = sb.append(displayName).append("_").append(id).append("_").append(appName).append("_").append(sessionId).toString();
            }
        } else {
            if (StringUtil.isEmpty(appName)) {
                fileName = sb.append(displayName).append("_").append(name).append("(").append(number).append(")_").append(sessionId).toString();
            } else {
                fileName = sb.append(displayName).append("_").append(name).append("(").append(number).append(")_").append(appName).append("_").append(sessionId).toString();
            }
        }
        return fileName;
    }

    public static String removeIllegalChar(String fileName) {
        Matcher matcher = ILLEGAL_CHAR_PATTERN.matcher(fileName);
        // Each matched character is removed, not replaced; for example "a b:c?" becomes "abc".
        return matcher.replaceAll("");
    }

    /**
     * Writes the text plus a newline to a file in the working directory, named by the current
     * millisecond time and a random UUID, and returns that relative path. An IOException is logged
     * and thrown on as an OpenApiException.
     */
    public static String createTxt(String txt) {
        // The path is relative to the process working directory, and the same relative path is
        // returned.
        String fp = "." + File.separator + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".txt";
        File file = new File(fp);
        try (FileWriter fw = new FileWriter(file);
                BufferedWriter bufferedWriter = new BufferedWriter(fw);) {

            // Opening the FileWriter already creates the file, so the exists check normally
            // passes.
            if (file.exists() || file.createNewFile()) {
                bufferedWriter.write(txt);
                bufferedWriter.write("\n");
            } else {
                // This is not an IOException, so it passes the catch below without being logged.
                throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "create File fail");
            }

        } catch (IOException e) {
            LOG.error("export log error", e);
            throw new OpenApiException(ApiErrorCode.HTTP_INTERNAL_ERROR, "An error occurred while writing the file", e);
        }
        return fp;
    }

    /**
     * Builds the export list from the selected rows' primary keys, then chooses a single file or a
     * zip of per-object files.
     */
    public static void export(IFormView view, ListSelectedRowCollection selectRows, boolean isZip, String appName) {
        if (CollectionUtil.isEmpty(selectRows)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                    ResManager.loadKDString("请选择要导出的数据。", "ExportUtil_3", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
        }
        // The cast requires the view to be a ListView.
        String entityName = ((ListView) view).getEntityTypeId();
        //默认导出单据本身
        DynamicObjectCollection query = QueryServiceHelper.query(entityName,
                "id, apiservicetype",
                QFilterUtil.builder("id", "in", selectRows.getPrimaryKeyValues()).buildArray());
        // Empty when none of the selected ids exist in the list's entity.
        if (CollectionUtil.isEmpty(query)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("未找到要导出的数据。", "ExportUtil_4", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
        }
        List<DynamicObject> list = new ArrayList<>();
        // API list rows refer to services of different types, each stored in its own entity, so
        // they must be loaded per type.
        if ("openapi_apilist".equals(entityName)) {
            // Example: rows (1, type A), (2, type A) and (3, type B) give {A: {1, 2}, B: {3}},
            // which means two loads; the sets drop duplicate ids.
            Map<Integer, Set<Object>> map = query.stream().collect(Collectors.groupingBy(it -> it.getInt("apiservicetype"), Collectors.mapping(it -> it.get("id"), Collectors.toSet())));
            for (Map.Entry<Integer, Set<Object>> entry : map.entrySet()) {
                // ApiServiceType maps the stored type code to the entity that holds that kind of
                // service.
                MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(ApiServiceType.get(entry.getKey()).getEntityName());
                // A type without metadata is skipped; the groups after it are still loaded.
                if (null == mainEntityType)
                    continue;
                DynamicObject[] load = BusinessDataServiceHelper.load(entry.getValue().toArray(), mainEntityType);
                //导出自定义字段处理
                exportExportFields(mainEntityType, load);
                // The list follows the map's iteration order by type, not the order of the
                // selection.
                list.addAll(Arrays.asList(load));

            }
        } else {
            // Other entities load their distinct ids through their own type in one call, and no
            // fields are cleared on this path.
            DynamicObject[] load = BusinessDataServiceHelper.load(query.stream().map(it -> it.get("id")).distinct().toArray(),
                    EntityMetadataCache.getDataEntityType(entityName));
            list.addAll(Arrays.asList(load));
        }
        // Can still be empty when every service-type group was skipped or the loads returned
        // nothing.
        if (CollectionUtil.isEmpty(list)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound, ResManager.loadKDString("未找到要导出的数据。", "ExportUtil_4", ResSystemType.FORM_PLUGIN.getType(), new Object[0]));
        }
        if (isZip) {
            // A set, so duplicate URLs are dropped; the order passed to compress is not defined.
            Set<String> urls = new HashSet<>(list.size());
            for (DynamicObject object : list) {
                // Each object goes to its own .dts file named by the single-object rule, and isZip
                // true keeps exportDts from opening it.
                String url = exportDts(view, Collections.singletonList(object), true);
                urls.add(url);
            }
            // The zip is named after the whole list, so a multi-object zip reads like
            // "Disp(entity)_app_hash.zip".
            StringBuilder zipName = new StringBuilder(generateFileName(list, appName)).append(".zip");
            String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache().compress(zipName.toString(), urls.toArray(new String[0]), COMPRESS_SECOND);
            String oneTimeUrl = genCustomAttachUrl(zipUrl, true);
            view.openUrl(oneTimeUrl);
        } else {
            // Writes every object into one file; exportDts opens the link itself.
            exportDts(view, list, false);
        }
    }

    /**
     * 导出移除字段处理
     */
    private static void exportExportFields(MainEntityType mainEntityType, DynamicObject[] load) {

        // Read from the system parameter on each call, once per service-type group.
        Set<String> customRemoveFields = getCustomRemoveFields();

        if (CollectionUtil.isNotEmpty(customRemoveFields)) {
            // Only configured names that are properties of this entity type are cleared; other
            // names are ignored. Example: "a,b" on a type that has only b clears b.
            Set<String> mainEntityNames = mainEntityType.getProperties().stream().map(IMetadata::getName).collect(Collectors.toSet());
            Set<String> intersection = new HashSet<>(customRemoveFields);
            intersection.retainAll(mainEntityNames);
            if (CollectionUtil.isNotEmpty(intersection)) {
                for (String removeField : intersection) {
                    for (DynamicObject dynamicObject : load) {
                        // Clears the value in memory on the loaded objects before they are
                        // serialized, so the export carries null for that field.
                        dynamicObject.set(removeField, null);
                    }
                }
            }
        }

    }

    /**
     * 获取导出移除字段
     */
    public static Set<String> getCustomRemoveFields() {
        // Takes a comma-separated list under "custom_export_apidts". Entries are not trimmed, so
        // "a, b" yields " b", which matches no property name.
        String customExportRemoveFields = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("custom_export_apidts", null);
        Set<String> removeFields = new HashSet<>();
        if (StringUtil.isNotEmpty(customExportRemoveFields)) {
            String[] split = customExportRemoveFields.split(",");
            removeFields.addAll(Arrays.asList(split));
        }
        return removeFields;
    }

    /**
     * The link path is the client context path plus the cache URL. The pkId is 0 and the entity
     * number is always openapi_apilist, whatever entity was exported. The permission item is bound
     * only when isBindPriorityItem is true, and every caller shown passes true.
     */
    public static String genCustomAttachUrl(String url, boolean isBindPriorityItem) {
        DisposableUrlParam param = new DisposableUrlParam();
        param.setPkId(0);
        param.setPath(RequestContext.get().getClientFullContextPath() + url);
        param.setEntityNum("openapi_apilist");
        if (isBindPriorityItem) {
            param.setPermItem("4730fc9f000004ae");
        }
        return AttachmentServiceHelper.genCustomAttachUrl(param);
    }
}
