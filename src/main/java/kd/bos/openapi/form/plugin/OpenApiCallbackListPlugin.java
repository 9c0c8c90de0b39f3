/*
 * Keeps a grid of gateway callback push addresses for one API, where the API id comes in as the
 * custom parameter "apiid". buildEntity is the single refill path: it clears the grid, merges
 * stored openapi_callback records with CallBackInfo lookups, and runs on new data, after the add
 * dialog closes and after a delete. The "new" operation opens a modal add form carrying the same
 * apiid, and its close callback tagged "add" triggers the refill. The "delete" operation maps
 * selected grid rows to record ids, deletes those records and then refills.
 */
package kd.bos.openapi.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.plugin.callback.CallBackInfo;
import kd.bos.openapi.form.plugin.callback.CallBackUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 网关回调推送地址
 */
public class OpenApiCallbackListPlugin extends AbstractFormPlugin {

    /**
     * Logger is not used by this class.
     */
    private static final Log log = LogFactory.getLog(OpenApiCallbackListPlugin.class);

    private static final String KEY_BTN_OK = "btnok";
    private static final String KEY_BTN_CANCEL = "btncancel";

    private static final String BTN_DELETE = "delete";

    /**
     * Form and entity id used three ways: to open the add dialog, as the delete target and as the
     * source that buildEntity loads.
     */
    public static final String OPENAPI_CALLBACK = "openapi_callback";

    public final static String ENTRYENTITY = "entryentity";
    public final static String APIID = "apiid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Also registers the entry grid, so that clicks on it reach the form.
        addClickListeners(KEY_BTN_OK, KEY_BTN_CANCEL, ENTRYENTITY);
    }

    /**
     * 创建数据后初始化数据
     *
     * @param e
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);

        // A new form starts with the rows loaded for the API passed in by the caller.
        buildEntity();

    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            if ("new".equals(operateKey)) {
                BillShowParameter param = new BillShowParameter();
                param.setFormId(OPENAPI_CALLBACK);
                param.getOpenStyle().setShowType(ShowType.Modal);
                param.setStatus(OperationStatus.ADDNEW);
                // Passing the same apiid lets the add form bind the new callback to this API, and
                // the refill afterwards filters on that id.
                param.setCustomParam(APIID, getApiid());
                param.setCaption(ResManager.loadKDString("新增回调地址", "OpenApiCallbackListPlugin_2",
                        "bos-open-formplugin", new Object[0]));
                // The action id "add" is what closedCallBack checks before refilling the grid.
                param.setCloseCallBack(new CloseCallBack(this, "add"));
                this.getView().showForm(param);
            } else if (BTN_DELETE.equals(operateKey)) {
                DynamicObjectCollection entryentity = getModel().getEntryEntity(ENTRYENTITY);
                EntryGrid entryGrid = this.getControl(ENTRYENTITY);
                int[] selectRows = entryGrid.getSelectRows();
                // 选中行下标从0开始，seq从1开始
                List<Integer> selectedSeqs = new ArrayList<>(1);
                for (int i : selectRows) {
                    selectedSeqs.add(i + 1);
                }
                List<Long> ids = new ArrayList<>();
                for (DynamicObject object : entryentity) {
                    int seq = object.getInt("seq");
                    long id = object.getLong("id");

                    // Only rows carrying a positive id that was loaded from a stored record are
                    // collected, so a selection with no such rows deletes nothing.
                    if (id > 0 && selectedSeqs.contains(seq)) {
                        ids.add(id);
                    }
                }

                // With an empty id list, neither the delete nor the refill runs.
                if (CollectionUtil.isNotEmpty(ids)) {
                    DeleteServiceHelper.delete(OPENAPI_CALLBACK, new QFilter[]{new QFilter("id", "in", ids)});
                    buildEntity();
                }
            }
        }
    }

    /**
     * 刷新单据体数据
     * @param evt
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Other close callbacks leave the grid as it is.
        if (StringUtils.equals(evt.getActionId(), "add")) {
            buildEntity();
        }
    }

    /**
     * 获取界面传入的apiid
     */
    private Object getApiid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParam(APIID);
    }

    private void buildEntity() {
        getModel().deleteEntryData(ENTRYENTITY);

        // The cast requires the caller to put a Long (or null) under "apiid"; any other type
        // throws ClassCastException here.
        Long apiId = (Long) getApiid();

        try {
            List<CallBackInfo> callbackUrlInfos = CallBackUtil.findCallbackUrl(apiId);

            // Keys are CallBackInfo fids, which are matched below against openapi_callback record
            // ids; Collectors.toMap throws IllegalStateException if two infos share a fid.
            Map<Long, CallBackInfo> callBackMap = callbackUrlInfos.stream().collect(Collectors.toMap(CallBackInfo::getFid, call -> call));

            QFilter[] filters = new QFilter[]{new QFilter("apiid", "=", apiId)};
            DynamicObject[] callbacks = BusinessDataServiceHelper.load(OPENAPI_CALLBACK, "apiid.id,id,thirdid.name,thirdid.id,agentuserid.name,agentuserid.id,enable", filters);

            // One grid row is created per stored record, in load order; CallBackInfo entries
            // without a matching record are not shown.
            if (callbacks.length > 0) {
                for (DynamicObject obj : callbacks) {
                    // A record with no matching CallBackInfo gets null here, so outInfo yields ""
                    // for the URLs and the status shows as unavailable.
                    CallBackInfo callBackInfo = callBackMap.get(obj.getLong("id"));
                    int index = getModel().createNewEntryRow(ENTRYENTITY);
                    getModel().setValue("id", obj.getLong("id"), index);
                    getModel().setValue("commurl", outInfo(callBackInfo, "commurl"), index);
                    getModel().setValue("pathVarUrl", outInfo(callBackInfo, "pathVarUrl"), index);
                    getModel().setValue("thirdname", obj.getString("thirdid.name"), index);
                    getModel().setValue("agentusername", obj.getString("agentuserid.name"), index);
                    // Only a status equal to "1", ignoring case, is shown as available; any other
                    // value, including "" from a missing info, is shown as unavailable.
                    getModel().setValue("status", "1".equalsIgnoreCase(outInfo(callBackInfo, "status")) ? ResManager.loadKDString("可用", "OpenApiCallbackListPlugin_0",
                            "bos-open-formplugin", new Object[0]) : ResManager.loadKDString("不可用", "OpenApiCallbackListPlugin_1",
                            "bos-open-formplugin", new Object[0]), index);
                }
            }
        } catch (OpenApiException e) {
            // When the lookup itself fails, the grid was already cleared, so it stays empty behind
            // this error notification.
            String msg = ResManager.loadKDString("无法找到基本认证秘钥，请检查第三方应用配置。", "OpenApiCallbackListPlugin_3",
                    "bos-open-formplugin", new Object[0]);
            this.getView().showErrorNotification(msg);
        }

    }

    /**
     * Maps a column key, compared case-insensitively, to the matching CallBackInfo getter; a null
     * info or an unknown key gives "".
     */
    private String outInfo(CallBackInfo callBackInfo, String field) {
        if (callBackInfo == null) {
            return "";
        }

        if ("commurl".equalsIgnoreCase(field)) {
            return callBackInfo.getCommUrl();
        }

        if ("pathVarUrl".equalsIgnoreCase(field)) {
            return callBackInfo.getPathVarUrl();
        }
        if ("status".equalsIgnoreCase(field)) {
            return callBackInfo.getStatus();
        }

        return "";
    }

}
