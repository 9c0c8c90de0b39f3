/*
 * List plugin for third-party apps that shows a first-use notice and cleans up after disabled apps
 * are deleted. When the page is created, it looks in openapi_common_config for the current user's
 * record and opens openapi_3rd_tips modally if there is none. A delete runs in two stages that
 * share the page-cache key DISABLED_APP_IDS. First, beforeDoOperation notes which selected apps
 * have enable 0. Then afterDoOperation moves their statistics rows and deletes their callbacks.
 * Deleting the row numbered openapi_unittest also clears the unit-test token.
 */
package kd.bos.openapi.form.plugin;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.SqlParameter;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.Delete;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.openapi.base.util.LocalCacheUtils;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

@Deprecated
public class OpenApi3rdappsListPlugin extends AbstractListPlugin {

    /**
     * Page-cache key holding the comma-separated ids of the selected apps with enable 0;
     * beforeDoOperation writes it and afterDoOperation reads it.
     */
    private static final String DISABLED_APP_IDS = "deleteDisabledApps";

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        String userId = RequestContext.get().getUserId();
        // Matches the record that OpenApi3rdappsTipPlugin saves on btnok_new (type 1, common_key
        // userId, common_value the user id), so once that record is saved the notice no longer
        // opens for this user.
        QFilter[] filters = QFilterUtil.builder()
                .put(new QFilter("type", "=", 1))
                .put(new QFilter("common_value", "=",  userId))
                .put(new QFilter("common_key", "=", "userId"))
                .build();
        boolean exists = QueryServiceHelper.exists("openapi_common_config", filters);
        if (!exists) {
            FormShowParameter formShowParameter = new FormShowParameter();
            formShowParameter.setFormId("openapi_3rd_tips");
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            this.getView().showForm(formShowParameter);
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof Delete) {
            // The disabled apps noted before the delete are handled only once the delete has
            // removed them.
            String noted = this.getPageCache().get(DISABLED_APP_IDS);
            // When nothing was noted, for example because no selected app had enable 0, the list
            // is empty and the loop below skips every pk.
            List<String> disabledIds = noted == null ? Collections.emptyList() : Arrays.asList(noted.split(","));
            for (Object pk : args.getOperationResult().getSuccessPkIds()) {
                // Only pks that both succeeded and were noted are handled; the ids are compared as
                // decimal strings, the same String.valueOf form used when noting.
                if (!disabledIds.contains(String.valueOf(pk))) {
                    continue;
                }
                long id = Long.parseLong(String.valueOf(pk));
                // Statistics rows with ftype up to 2 are moved to the negated id: id 123
                // becomes -123. They are kept but no longer point at the deleted app.
                String sql = "Update t_openapi_statdata_sum set fthirdid= ? where ftype<=2 and fthirdid = ?";
                SqlParameter[] params = new SqlParameter[2];
                params[0] = new SqlParameter(":Fthirdid", Types.BIGINT, -id);
                params[1] = new SqlParameter(":Fthirdid", Types.BIGINT, id);
                DB.execute(DBRoute.basedata, sql, params);
                // Callback records that point at the deleted app are removed by their thirdid.
                DeleteServiceHelper.delete("openapi_callback", new QFilter[]{
                        new QFilter("thirdid", "=", id)
                });
            }
            // Checked only when the whole delete succeeded. The first selected row numbered
            // openapi_unittest clears the stored unit-test token, and the method then returns.
            if (args.getOperationResult().isSuccess()) {
                ListSelectedRowCollection collection = getSelectedRows();
                for (ListSelectedRow row : collection) {
                    if (row.getNumber().equals("openapi_unittest")) {
                        OpenApiTestUtil openApiTestUtil = new OpenApiTestUtil();
                        openApiTestUtil.setUnitTestToken(null);
                        LocalCacheUtils.cacheBuilder("");
                        return;
                    }
                }
            }
        }
    }

    /**
     * 单独检测删除第三方应用的操作，如果被删除的第三方关联了回调地址，则删除回调地址
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            if (operateKey.equals("delete")) {
                // Cleared first so that ids noted by an earlier delete on this page never carry
                // into this one; if no selected app has enable 0, the key stays absent.
                this.getPageCache().remove(DISABLED_APP_IDS);
                Object[] idList = listSelectedRows.getPrimaryKeyValues();
                DynamicObject[] apps = BusinessDataServiceHelper.load("openapi_3rdapps", "id,enable", new QFilter[]{
                        new QFilter("id", "in", idList)
                });
                List<String> disabledIds = new ArrayList<>(apps.length);
                for (DynamicObject obj : apps) {
                    if (obj.getInt("enable") != 0) {
                        continue;
                    }
                    long id = obj.getLong("id");
                    // A disabled app with an id of 0 or less ends the scan at once, and the ids
                    // noted before it remain in the page cache.
                    if (id <= 0L) {
                        return;
                    }
                    // Noted only: afterDoOperation moves the statistics and removes the callbacks
                    // of the noted apps that the delete removed.
                    disabledIds.add(String.valueOf(id));
                    // The joined list is rewritten after each id, for example "12" and then
                    // "12,15", so the cache holds every id noted so far even if the scan stops
                    // early.
                    this.getPageCache().put(DISABLED_APP_IDS, String.join(",", disabledIds));
                }
            }
        }
    }
}
