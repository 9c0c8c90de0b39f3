/*
 * Exports the import SQL for the APIs selected in a list as a downloadable zip. beforeDoOperation
 * intercepts the "exportsql" operation, rejects selections of more than 100 rows and otherwise
 * calls exportSql. exportSql loads the selected APIs, groups their ids by service type, asks an
 * ApiDataSetOperater for each type's SQL, and stores each script in the temp-file cache under a
 * readable name. It then zips all the scripts and opens a one-time URL for the zip. Any failure
 * along the way, including finding no data, ends in a single error message.
 */
package kd.bos.openapi.form.plugin;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.cache.CacheFactory;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.Pair;
import kd.bos.openapi.form.util.ApiDataSetOperater;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OpenApiExportSqlListPlugin extends AbstractFormPlugin implements ItemClickListener {

    private static final String EXPORT_SQL = "exportsql";
    private static final Log log = LogFactory.getLog(OpenApiExportSqlListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        // Only the "toolbarap" toolbar is registered for item clicks.
        this.addItemClickListeners("toolbarap");
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        FormOperate operate = (FormOperate) args.getSource();
        // The source is cast to FormOperate before the key is checked, so every operation on this
        // form must come from a FormOperate.
        if (EXPORT_SQL.equals(operate.getOperateKey())) {
            ListSelectedRowCollection selectedRows = args.getListSelectedData();
            // Example: 101 selected rows show the tip and cancel the operation, while exactly 100
            // rows are exported before the operation continues.
            if (selectedRows.size() > 100) {
                this.getView().showTipNotification(ResManager.loadKDString(
                        "导出数量不能超过100条，请重新选择。", "OpenApiExportSqlListPlugin_2", ResSystemType.FORM_PLUGIN.getType()));
                args.setCancel(true);
            } else {
                exportSql(selectedRows);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
    }

    private void exportSql(ListSelectedRowCollection selectedRows) {
        try {
            // Loads only the id, number, name and service type of each selected API; rows whose
            // API no longer exists are simply missing from the result.
            DynamicObject[] apis = BusinessDataServiceHelper.load("openapi_apilist", "id, number, name, apiservicetype",
                    QFilterUtil.builder()
                            .put("id", "in", selectedRows.getPrimaryKeyValues())
                            .build());
            if (CollectionUtil.isEmpty(apis)) {
                // Thrown inside the try block, so the catch below shows it as the export-failed
                // message.
                throw new OpenApiException(ApiErrorCode.Data_NotFound,
                        ResManager.loadKDString("未找到要导出的数据。", "OpenApiExportSqlListPlugin_0", ResSystemType.FORM_PLUGIN.getType()));
            }
            // (id, 编码) -> 导出文件名
            Map<Pair<String, String>, String> fileNames = Arrays.stream(apis).collect(Collectors.toMap(
                    it -> new Pair<>(it.getString("id"), it.getString("number")),
                    it -> it.getDataEntityType().getDisplayName().getLocaleValue() + "_"
                            + it.getString("id") + "_" + it.getString("name") + "(" + it.getString("number") + ")"));
            // 按服务类型分组的接口id
            Map<Integer, Set<Object>> apiMap = Arrays.stream(apis).collect(Collectors.groupingBy(it -> it.getInt("apiservicetype"),
                    Collectors.mapping(it -> it.get("id"), Collectors.toSet())));
            // Example file name: display name "API", id 42, name "Query", number "q01" gives
            // "API_42_Query(q01)" before the ".sql" suffix is added.
            List<String> urls = new ArrayList<>(selectedRows.size());
            for (Map.Entry<Integer, Set<Object>> entry : apiMap.entrySet()) {
                // Each service type code maps through ApiServiceType to the entity that
                // ApiDataSetOperater reads the SQL from; all ids of that type are passed as
                // strings in one call.
                ApiDataSetOperater operater = new ApiDataSetOperater(ApiServiceType.get(entry.getKey()).getEntityName());
                List<Map<String, Object>> sqlList = operater.getExpDataSetSqlWithIds(entry.getValue()
                        .stream()
                        .map(Object::toString)
                        .collect(Collectors.toList()));
                for (Map<String, Object> map : sqlList) {
                    String sql = (String) map.get("sql");
                    String number = (String) map.get("number");
                    // A timestamp name is the fallback when no selected API matches this script.
                    String fileName = System.currentTimeMillis() + ".sql";
                    // 编码相同且SQL中含有该id时，使用对应的文件名
                    for (Map.Entry<Pair<String, String>, String> fileNameEntry : fileNames.entrySet()) {
                        // A match needs the same number and an SQL text that contains the id as a
                        // plain substring; the first matching entry in map iteration order wins.
                        if (fileNameEntry.getKey().getValue().equals(number) && sql.contains(fileNameEntry.getKey().getKey())) {
                            // Characters that ExportUtil.removeIllegalChar strips are removed from
                            // the chosen name.
                            fileName = ExportUtil.removeIllegalChar(fileNameEntry.getValue()) + ".sql";
                            break;
                        }
                    }
                    // The script is stored as UTF-8 bytes in the common temp-file cache, with the
                    // same 300 argument used for the zip below.
                    String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName,
                            sql.getBytes(StandardCharsets.UTF_8), 300);
                    urls.add(url);
                }
            }
            // The zip name is built from all loaded APIs, not only those whose SQL was found.
            String zipName = ExportUtil.generateFileName(Arrays.stream(apis).collect(Collectors.toList())) + ".zip";
            // Every cached script URL goes into one archive in the temp-file cache.
            String zipUrl = CacheFactory.getCommonCacheFactory().getTempFileCache()
                    .compress(zipName, urls.toArray(new String[]{}), 300);

            // The zip's cache URL is turned into a one-time attachment URL before the browser is
            // sent to it.
            String oneTimeUrl = ExportUtil.genCustomAttachUrl(zipUrl, true);
            this.getView().openUrl(oneTimeUrl);
        } catch (Exception e) {
            // Any exception, including the Data_NotFound one above, ends here as one localized
            // error message that carries the exception.
            FormOpener.showErrorMessage(this.getView(), ResManager.loadKDString(
                    "导出SQL失败。", "OpenApiExportSqlListPlugin_1", ResSystemType.FORM_PLUGIN.getType()), e);
        }
    }
}
