/*
 * Lists, for the current ISV, the cloud-side APIs that are missing locally or newer than the local
 * copy, and lets the user pick some of them to import. A click in the app or cloud tree turns the
 * node id into a filter map. The cloud is queried with that filter, each result is compared with
 * the local "openapi_apilist" modify time, and the ids still needing action are cached in the page
 * cache under the filter's JSON. The entry grid is filled from a second cloud query for those ids,
 * and a replacement grid control repeats that query when paging. Confirming a selection fetches
 * full API data and opens a modal import form; when that form returns true, the cached ids for the
 * current filter are dropped and the list is reloaded.
 */
package kd.bos.openapi.form.plugin.cloudUpdate;

import com.alibaba.fastjson.JSON;

import java.io.IOException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.container.Container;
import kd.bos.form.container.FormRoot;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.isc.util.dt.D;
import kd.bos.lang.Lang;
import kd.bos.list.BillList;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiInfoResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryParamDto;
import kd.bos.openapi.form.plugin.cloudUpdate.entity.ApiResourceQueryResultDto;
import kd.bos.openapi.form.plugin.cloudUpdate.service.ApiResourceServiceFactory;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 * State lives in the form's page cache: "filter" holds the JSON of the latest filter map, that
 * JSON maps to the JSON of its id list, each clicked tree node id maps to its parent id, and
 * chcloud holds the chosen cloud id.
 */
public class OpenApiCloudUpdatePlugin extends StandardTreeListPlugin implements TreeNodeClickListener, AfterF7SelectListener {

    private static final Log log = LogFactory.getLog(OpenApiCloudUpdatePlugin.class);

    private static final String KEY_BTN_OK = "btnok";

    private static final String KEY_BTN_CLOSE = "btnclose";

    private static final String KEY_BTN_REFRESH = "btnrefresh";

    /**
     * Key under which the chosen cloud id is kept in the tenant's application cache.
     */
    private static final String OPENAPI_CLOUDID = "openapi_cloudId";

    private static final String CH_CLOUD = "chcloud";

    private static final String TREE_VIEW = "treeview";

    private static final String ID = "Id";

    public static final String THIRDNUMBER = "apidownid";

    public static final String ENTRYENTITY = "entryentity";

    /**
     * Close-callback action id of the import form; closedCallBack reloads the list only for this
     * id.
     */
    public static final String IMPORT_API = "importapi";

    private static final String BILL_LIST_STAP = "billlistap";

    /**
     * Used as page size so the detail query and the grid treat all matched ids as a single page.
     */
    private static final Integer PAGESIZE = Integer.MAX_VALUE;

    /**
     * Callback id that links the over-100 confirm dialog in beforeClick to confirmCallBack.
     */
    private static final String CALLBACK_CLOUD_UPDATE = "CLOUD_UPDATE";

    /**
     * Hooks the three buttons to click events, the cloud F7 to afterF7Select and the tree to
     * treeNodeClick; the OK button is handled in beforeClick and refresh in click.
     */
    public void registerListener(EventObject e) {
        super.registerListener(e);
        addClickListeners(new String[] { KEY_BTN_OK, KEY_BTN_CLOSE, KEY_BTN_REFRESH });
        BasedataEdit edit = this.getControl(CH_CLOUD);
        edit.addAfterF7SelectListener(this);

        TreeView treeView = getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);
    }

    /**
     * Declaring the entry as a custom control makes the form ask onGetControl for it, which is
     * where the paging grid is substituted.
     */
    public void initialize() {
        super.initialize();
        this.getView().addCustomControls(new String[] { ENTRYENTITY });
    }

    /**
     * Replaces the entry grid with MyEntryGridControl so page changes fetch from the cloud; the
     * original grid's child items are carried over, so the new grid keeps the same columns.
     */
    public void onGetControl(OnGetControlArgs e) {
        if (StringUtils.equals(e.getKey(), ENTRYENTITY)) {
            OpenApiCloudUpdatePlugin.MyEntryGridControl entryGrid =
                new OpenApiCloudUpdatePlugin.MyEntryGridControl();    // 自定义的表格控件
            entryGrid.setView(this.getView());
            entryGrid.setKey(ENTRYENTITY);
            entryGrid.setEntryKey(ENTRYENTITY);
            Control oldGrid = e.getControl();
            if (oldGrid == null) {
                // If the event carries no control, the original one is searched for in the form's
                // control tree.
                oldGrid = this.findControl(ENTRYENTITY);    // 查询原有EntryGrid控件
            }
            if (oldGrid instanceof EntryGrid) {
                // 把原有EntryGrid控件的几个子行控件复制过来
                entryGrid.getItems().addAll(((EntryGrid)oldGrid).getItems());
            }
            e.setControl(entryGrid);
        }
    }

    /**
     * Starts the key search at the form's root control.
     */
    private Control findControl(String key) {
        FormRoot root = (FormRoot)this.getView().getRootControl();
        return this.findControl(key, root.getItems());
    }

    /**
     * Depth-first search in list order: a container's descendants are searched before its later
     * siblings, and the first control whose key matches is returned, or null if none does.
     */
    private Control findControl(String key, List<Control> items) {
        for (Control ctl : items) {
            if (StringUtils.equals(key, ctl.getKey())) {
                return ctl;
            }
            if (ctl instanceof Container) {
                Control subCtl = this.findControl(key, ((Container)ctl).getItems());
                if (subCtl != null) {
                    return subCtl;
                }
            }
        }
        return null;
    }

    /**
     * On a new form the cloud id is dropped from the page cache and the app tree is built; the
     * list is then loaded with an empty filter map, so the cloud query is limited only by the ISV
     * id.
     */
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        final TreeView treeView = this.getView().getControl(TREE_VIEW);
        this.getView().getPageCache().remove(CH_CLOUD);
        treeView.deleteAllNodes();
        treeApp();
        Map<String, Object> dataMap = new HashMap<>();
        queryApiListByQueryCondtion(dataMap);
    }

    /**
     * Sets the app tree as the tree model's root and current node, redraws the tree, then clears
     * the list's selection and refreshes it.
     */
    private void treeApp() {
        BillList billList = this.getControl(BILL_LIST_STAP);
        TreeNode rootNode = TreeNodeUtil.buildAppTree(this.getView());
        this.getTreeModel().setRoot(rootNode);
        this.getTreeModel().setCurrentNodeId(rootNode.getId());
        this.getView().updateView(TREE_VIEW);
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Only the OK button is handled here: with nothing selected a tip is shown, with more than 100
     * rows a confirmation is asked and the work continues in confirmCallBack, otherwise the
     * selected rows are imported right away.
     */
    public void beforeClick(BeforeClickEvent evt) {
        super.beforeClick(evt);
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals(KEY_BTN_OK)) {
            EntryGrid entry = this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();
            if (selectRows.length == 0) {
                getView()
                    .showTipNotification(ResManager.loadKDString("请选择API。", "OpenApiCloudUpdatePlugin_0", "bos-open-formplugin"));
                return;
            }

            // 100 is the limit for one run; for example 150 selected rows lead to the confirm, and
            // on Yes only the first 100 of them are used.
            if (selectRows.length > 100) {
                ConfirmCallBackListener confirmListener =
                    new ConfirmCallBackListener(CALLBACK_CLOUD_UPDATE, this);
                this.getView()
                    .showConfirm(
                        ResManager.loadKDString(
                            "云更新单次同步限制" + 100 + "条，您的勾选已超量，将先同步前" + 100 + "条数据，是否确定？",
                            "OpenApiCloudUpdatePlugin_11", "bos-open-formplugin"),
                        MessageBoxOptions.YesNo, ConfirmTypes.Default, confirmListener);
            } else {
                this.cloudUpdateData(selectRows);
            }
        }
    }

    /**
     * Reads the "id" value of each selected row as a long, asks the cloud for the full data of
     * those APIs and opens the modal import form; any failure is shown as an error notification
     * and no form opens.
     */
    private void cloudUpdateData(int[] selectRows) {

        List<Long> ids = new ArrayList<>(selectRows.length);
        for (int i = 0; i < selectRows.length; i++) {
            ids.add(Long.parseLong(this.getModel().getValue("id", selectRows[i]).toString()));
        }

        try {
            ApiInfoResultDto data = queryApi(ids);
            if (data == null || data.getApiDataList() == null || data.getApiDataList().size() == 0) {
                getView().showErrorNotification(
                    ResManager.loadKDString("云端没有找到API信息。", "OpenApiCloudUpdatePlugin_2", "bos-open-formplugin"));
                return;
            }

            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId("openapi_importing");
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // Only the first element of the returned API data list is passed to the import form.
            showParameter.setCustomParam("jsonFromResourceCloud", data.getApiDataList().get(0));
            showParameter.setCustomParam("isFromResourceCloud", Boolean.TRUE);
            // The close callback carries IMPORT_API so closedCallBack can reload the list when the
            // import form reports success.
            showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_API));
            showParameter.setCaption(
                ResManager.loadKDString("更新API", "OpenApiCloudUpdatePlugin_3", "bos-open-formplugin"));
            this.getView().showForm(showParameter);

        } catch (IOException e) {
            // An IOException is logged and, like other exceptions, shown as an error notification.
            log.error(e.getMessage());
            getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            getView().showErrorNotification(e.getMessage());
        }
    }

    /**
     * The selection is read again when the answer arrives; on Yes the first 100 entries of the
     * selected-row array are kept, e.g. rows 0 to 149 become 0 to 99, and imported. Other answers
     * do nothing.
     */
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        String callBackId = event.getCallBackId();
        MessageBoxResult result = event.getResult();
        if (callBackId.equals(CALLBACK_CLOUD_UPDATE) && result.equals(MessageBoxResult.Yes)) {

            EntryGrid entry = this.getControl(ENTRYENTITY);
            int[] selectRows = entry.getSelectRows();

            if (selectRows.length > 100) {
                selectRows = Arrays.stream(selectRows).limit(100).toArray();
            }

            cloudUpdateData(selectRows);
        }
    }

    /**
     * The refresh button rebuilds the tree and clicks a node again; the OK button is handled
     * earlier in beforeClick.
     */
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        if (control.getKey().equals(KEY_BTN_REFRESH)) {
            refreshList();
        }

    }

    /**
     * 刷新列表
     */
    private void refreshList() {
        final TreeView treeView = this.getView().getControl(TREE_VIEW);
        // With a cloud chosen, its tree is rebuilt. If a parent was recorded for the current node,
        // focus goes to that parent, otherwise to the node itself. With no cloud and the all-apps
        // node current, the app tree is rebuilt and shown.
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();
        if (null != this.getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)) {
            DynamicObject chcloud = (DynamicObject)this.getModel().getValue(CH_CLOUD);
            treeView.deleteAllNodes();
            buildTreeByCloud(treeView, chcloud.getString(ID));
            if (StringUtils.isNotEmpty(this.getView().getPageCache().get(treeNodeId))) {
                treeView.focusNode(new TreeNode(null, this.getView().getPageCache().get(treeNodeId), null));
                treeView.treeNodeClick("", this.getView().getPageCache().get(treeNodeId));
            } else {
                treeView.treeNodeClick("", treeNodeId);
                treeView.focusNode(new TreeNode(null, treeNodeId, null));
            }
            this.getView().getPageCache().put(CH_CLOUD, chcloud.getString(ID));
        } else if (null == this.getModel().getValue(CH_CLOUD) && StringUtils.isNotEmpty(treeNodeId)
            && treeNodeId.equals("allApp")) {
            treeApp();
        }
    }

    /**
     * Clears the cached cloud id, then ignores nodes lacking an id or a parent id. For other nodes
     * it records node id to parent id in the page cache for refreshList, turns the node id into a
     * filter map and loads the list.
     */
    public void treeNodeClick(TreeNodeEvent e) {
        this.getView().getPageCache().remove(CH_CLOUD);
        if (null != e.getNodeId() && null != e.getParentNodeId()) {
            this.getView().getPageCache().put(e.getNodeId().toString(), e.getParentNodeId().toString());
            String nodeId = e.getNodeId().toString();
            Map<String, Object> dataMap = new HashMap<>();

            // An empty node id stands for the chosen cloud as a whole and filters by cloud id; it
            // needs a cloud in the F7, otherwise a tip is shown and nothing loads.
            if ("".equalsIgnoreCase(nodeId)) {
                if (this.getModel().getValue(CH_CLOUD) == null) {
                    this.getView().showTipNotification(
                        ResManager.loadKDString("应用树正在加载，请稍后再试。", "OpenApiCloudUpdatePlugin_10", "bos-open-formplugin"));
                    return;
                }
                dataMap.put("appid_bizcloud_id", ((DynamicObject)this.getModel().getValue(CH_CLOUD)).getString(ID));

            } else {
                // "allApp", and any id without "app_", leave the map empty, so all APIs of the ISV
                // are listed.
                if (!nodeId.equalsIgnoreCase("allApp")) {
                    if (nodeId.contains("app_")) {
                        // Example ids: "app_12_biz_34" gives appid_id "12" and bizobject_number
                        // "34"; "app_12_cus_5" gives appid_id "12" and customsort_id "5"; "app_12"
                        // gives appid_id "12".
                        if (nodeId.contains("biz_")) {
                            dataMap.put("appid_id", StringUtils.substringBetween(nodeId, "app_", "_biz"));
                            dataMap.put("bizobject_number", StringUtils.substringAfter(nodeId, "biz_"));
                        } else {
                            if (nodeId.contains("cus_")) {
                                dataMap.put("appid_id", StringUtils.substringBetween(nodeId, "app_", "_cus"));
                                dataMap.put("customsort_id", StringUtils.substringAfter(nodeId, "cus_"));
                            } else {
                                dataMap.put("appid_id", StringUtils.substringAfter(nodeId, "app_"));
                            }
                        }
                    }
                }
            }
            queryApiListByQueryCondtion(dataMap);
        }

    }

    /**
     * 查询 本地环境API与云端最新API数量比较
     * 
     * @param dataMap
     */
    private void queryApiListByQueryCondtion(Map<String, Object> dataMap) {

        String filter = JsonUtil.toJsonString(dataMap);
        this.getPageCache().put("filter", filter);
        try {
            List<Long> ids = findAllIdByCondtion(dataMap);
            EntryGrid entry = this.getControl(ENTRYENTITY);
            ApiResourceQueryResultDto resourceQueryResultDto = queryApiListByPage(ids, PAGESIZE, 1);
            buildEntity(resourceQueryResultDto);
            entry.setPageIndex(1);
        } catch (Exception ex) {
            getView().showErrorNotification(ex.getMessage());
        }
    }

    /**
     * The page cache is keyed by the filter JSON, so the same filter reuses one cached id list. A
     * missing entry or a cached "[]" counts as a miss, and an empty result is never stored, so
     * filters with no matches query the cloud each time.
     */
    private List<Long> findAllIdByCondtion(Map<String, Object> dataMap) {
        String filter = JsonUtil.toJsonString(dataMap);
        String idsStr = this.getPageCache().get(filter);

        if (StringUtil.isNotEmpty(idsStr) && !idsStr.equals("[]")) {
            return (List<Long>)JSON.parse(idsStr);
        }

        List<Long> ids = queryAllApiInfo(dataMap);
        if (!CollectionUtils.isEmpty(ids)) {
            this.getPageCache().put(filter, JsonUtil.toJsonString(ids));
        }
        return ids;
    }

    /**
     * 查询云端所有API
     * 
     * @param dataMap
     */
    private List<Long> queryAllApiInfo(Map<String, Object> dataMap) {

        String isvId = ISVServiceHelper.getISVInfo().getId();
        ApiResourceQueryDto apiResourceQueryDto = new ApiResourceQueryDto();
        ApiResourceQueryParamDto paramDto = new ApiResourceQueryParamDto();
        paramDto.setIsvid(isvId);
        if (StringUtil.isNotEmpty(D.s(dataMap.get("appid_bizcloud_id")))) {
            paramDto.setCloudCode(getCloudCode(D.s(dataMap.get("appid_bizcloud_id"))));
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("bizobject_number")))) {
            // The tree's node carries the business object's id: the cloud takes its number.
            paramDto.setObjCode(BusinessDataServiceHelper.loadSingle(dataMap.get("bizobject_number"), "bos_entityobject", "id,number").getString("number"));
        }
        if (StringUtil.isNotEmpty(D.s(dataMap.get("customsort_id")))) {
            // Sort "0" is the tree's node for APIs without a custom sort: the cloud takes "" for it.
            paramDto.setCustomsortCode("0".equals(D.s(dataMap.get("customsort_id"))) ? "" : getCustomCode(D.s(dataMap.get("customsort_id"))));
        }

        if (StringUtil.isNotEmpty(D.s(dataMap.get("appid_id")))) {
            paramDto.setAppCode(getAppCode(D.s(dataMap.get("appid_id"))));
        }

        apiResourceQueryDto.setData(paramDto);
        apiResourceQueryDto.setPageNo(1);
        apiResourceQueryDto.setPageSize(10000);

        ApiResourceQueryResultDto resourceQueryResultDto =
            ApiResourceServiceFactory.getApiResourceClientService().findApiByPage(apiResourceQueryDto);

        return getIdsFilter(resourceQueryResultDto);
    }

    /**
     * 查询云编码
     *
     * @param cloudId
     * @return
     */
    private String getCloudCode(String cloudId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(cloudId, "bos_devportal_bizcloud", "id,number");
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for cloudId:" + cloudId);
    }

    /**
     * 查询应用编码
     *
     * @param appId
     * @return
     */
    private String getAppCode(String appId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(appId, "bos_devportal_bizapp", "id,number");
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for appId:" + appId);
    }

    /**
     * 查询自定义分类编码
     *
     * @param customsortId
     * @return
     */
    private String getCustomCode(String customsortId) {
        DynamicObject dy = BusinessDataServiceHelper.loadSingle(customsortId, "openapi_custom_sort", "id,number");
        if (dy != null) {
            return dy.getString("number");
        }
        throw new OpenApiException(ApiErrorCode.Data_Invalid, "cannot load data for customsortId:" + customsortId);
    }

    /**
     * 获取待更新API或新增的API id
     *
     * @param resourceQueryResultDto
     * @return
     */
    private List<Long> getIdsFilter(ApiResourceQueryResultDto resourceQueryResultDto) {

        List<Long> result = new ArrayList<>();

        List<Long> ids = new ArrayList<>();
        resourceQueryResultDto.getApiList().forEach(api -> {
            ids.add(api.getApiId());
        });
        Map<Long, Date> localModifyTimes = queryLocalApiById(ids);
        resourceQueryResultDto.getApiList().forEach(api -> {
            try {
                int type = compareTime(localModifyTimes.get(api.getApiId()), api.getStdmodifytime());
                if (type < 3) {
                    result.add(api.getApiId());
                }
            } catch (ParseException e) {
                log.error(e.getMessage());
            }
        });
        return result;
    }

    /**
     * Clears the entry and stops there when the total count is zero. Otherwise it adds one row per
     * returned API with its fields, both modify times and the compareTime type, then sets the
     * entry row count to the cloud's total count rather than to the number of rows added.
     */
    private void buildEntity(ApiResourceQueryResultDto resourceQueryResultDto) {

        DynamicObjectCollection entryEntities =
            this.getModel().getDataEntity(true).getDynamicObjectCollection(ENTRYENTITY);
        entryEntities.clear();
        Integer totalCount = resourceQueryResultDto.getTotalCount().intValue();
        if (totalCount == 0) {
            return;
        }

        List<Long> ids = new ArrayList<>();
        resourceQueryResultDto.getApiList().forEach(api -> {
            ids.add(api.getApiId());
        });

        Map<Long, Date> localModifyTimes = queryLocalApiById(ids);
        resourceQueryResultDto.getApiList().forEach(api -> {
            DynamicObject dynamicObject = entryEntities.addNew();
            dynamicObject.set("number", api.getNumber());
            String nameML = "";
            if (!CollectionUtil.isEmpty(api.getNameML())) {
                // Name fallback: the current language's entry, else the default language's, else
                // the plain name; with no multilingual map at all the name stays empty.
                nameML = StringUtil.isEmpty(api.getNameML().get(String.valueOf(RequestContext.get().getLang())))
                    ? api.getNameML().get(String.valueOf(Lang.defaultLang()))
                    : api.getNameML().get(String.valueOf(RequestContext.get().getLang()));
                nameML = StringUtil.isEmpty(nameML) ? api.getName() : nameML;
            }
            dynamicObject.set("name", nameML);

            dynamicObject.set("app", api.getAppName());
            // "0" is shown as GET; any other value, null included, as POST.
            dynamicObject.set("httpmethod", "0".equals(api.getHttpmethod()) ? "GET" : "POST");
            dynamicObject.set("url", api.getUrlformat());
            dynamicObject.set("cosmicver", api.getCosmicver());
            dynamicObject.set("apiservicetype", api.getApiservicetype());
            dynamicObject.set("bizobject", api.getObjName());
            dynamicObject.set("isvid", api.getIsvid());
            dynamicObject.set("id", api.getApiId());
            try {
                dynamicObject.set("cloudmodifytime", api.getStdmodifytime());
                dynamicObject.set("localmodifytime", localModifyTimes.get(api.getApiId()));
                dynamicObject.set("type", compareTime(localModifyTimes.get(api.getApiId()), api.getStdmodifytime()));
            } catch (ParseException e) {
                log.error(e.getMessage());
            }
        });

        this.getModel().getDataEntity(true).getDataEntityState().setEntryRowCount(ENTRYENTITY, totalCount);

    }

    /**
     * 时间比较 1兼容之前新增数据 2/需要更新数据 3/无需更新数据
     * 
     * @param localTime
     * @param cloudTime
     * @return
     * @throws ParseException
     */
    private int compareTime(Date localTime, Date cloudTime) throws ParseException {
        long localtime = localTime != null ? localTime.getTime() : 0;
        long cloudtime = cloudTime != null ? cloudTime.getTime() : 0;
        int result;
        if (localtime != 0 && cloudtime != 0 && localtime < cloudtime) {
            result = 2;// 需要更新数据
        } else {
            if (localtime == 0) {
                result = 1;// 兼容本地无该API（之前的数据）
            } else {
                result = 3;// 无需更新数据
            }
        }
        return result;
    }

    /**
     * Returns null for an empty id list, in which case callers have no APIs to look up. Otherwise
     * it maps each local openapi_apilist id to its stdmodifytime; ids with no local record get no
     * entry, so get returns null for them.
     */
    private Map<Long, Date> queryLocalApiById(List<Long> ids) {
        if (ids.size() == 0) {
            return null;
        }
        DynamicObject[] apis =
            BusinessDataServiceHelper.load("openapi_apilist", "stdmodifytime,id", new QFilter[] {new QFilter("id", "in",
                ids.toArray())});
        Map<Long, Date> map = new HashMap<>(apis.length);
        for (DynamicObject api : apis) {
            map.put(api.getLong("id"), api.getDate("stdmodifytime"));
        }
        return map;
    }

    /**
     * Clearing the cloud rebuilds the app tree and clicks the first child of its first node that
     * has children. Picking a cloud stores its id in the tenant's application cache, rebuilds the
     * tree for that cloud, clicks a first node and records the id in the page cache.
     */
    public void afterF7Select(AfterF7SelectEvent arg) {
        final TreeView treeView = this.getView().getControl(TREE_VIEW);

        if (null == this.getModel().getValue(CH_CLOUD)) {
            TreeNode root = TreeNodeUtil.buildAppTree(this.getView());
            this.getTreeModel().setRoot(root);
            this.getTreeModel().setCurrentNodeId(root.getId());
            this.getView().updateView(TREE_VIEW);
            defaultClickFirstNode(root.getChildren());
        } else {
            DynamicObject cloud = (DynamicObject)this.getModel().getValue(CH_CLOUD);
            treeView.deleteAllNodes();
            cacheBuilder(cloud.getString(ID));
            buildTreeByCloud(treeView, cloud.getString(ID));
            this.getView().getPageCache().put(CH_CLOUD, cloud.getString(ID));
        }
    }

    /**
     * The cache region name is the tenant code followed by this class's name, so each tenant keeps
     * its own chosen-cloud entry.
     */
    private void cacheBuilder(String chCloudId) {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        cache.put(OPENAPI_CLOUDID, chCloudId);
    }

    /**
     * Reads back the value cacheBuilder stored, from the same tenant-specific region.
     */
    private String getCacheCloud() {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        return cache.get(OPENAPI_CLOUDID, String.class);
    }

    /**
     * Sets the cloud's tree as the model root, redraws the tree and clicks a first node.
     */
    private void buildTreeByCloud(TreeView treeView, String cloudID) {
        TreeNode root = TreeNodeUtil.buildTreeByCloud(treeView, cloudID);
        this.getTreeModel().setRoot(root);
        this.getView().updateView(TREE_VIEW);
        defaultClickFirstNode(root.getChildren());
    }

    /**
     * Opens the first node that has children and clicks its first child; if no node has children,
     * the first node itself is clicked. For [A, B] where only B has children [B1, B2], B is
     * expanded and B1 clicked. The click listener is added again before clicking.
     */
    private void defaultClickFirstNode(List<TreeNode> nodes) {
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }

        TreeView treeView = this.getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        for (TreeNode node : nodes) {
            List<TreeNode> childNodes = node.getChildren();
            if (CollectionUtils.isEmpty(childNodes)) {
                continue;
            }

            TreeNode showApiInfoNode = childNodes.get(0);
            // 展开父节点
            treeView.showNode(showApiInfoNode.getParentid());
            treeView.focusNode(showApiInfoNode);
            treeView.treeNodeClick(showApiInfoNode.getParentid(), showApiInfoNode.getId());
            return;
        }
        treeView.focusNode(nodes.get(0));
        treeView.treeNodeClick(nodes.get(0).getParentid(), nodes.get(0).getId());
    }

    /**
     * 查询云端API信息
     * 
     * @param apiIdList
     * @param pageSize
     * @param pageNo
     * @return
     */
    private ApiResourceQueryResultDto queryApiListByPage(List<Long> apiIdList, Integer pageSize, Integer pageNo) {

        if (CollectionUtils.isEmpty(apiIdList)) {
            ApiResourceQueryResultDto resultDto = new ApiResourceQueryResultDto();
            resultDto.setTotalCount(0L);
            return resultDto;
        }

        final ApiResourceQueryDto apiResourceQueryDto = new ApiResourceQueryDto();
        final ApiResourceQueryParamDto paramDto = new ApiResourceQueryParamDto();

        paramDto.setApiIdList(apiIdList);
        apiResourceQueryDto.setData(paramDto);
        apiResourceQueryDto.setPageNo(pageNo);

        apiResourceQueryDto.setPageSize(pageSize);
        final ApiResourceQueryResultDto resourceQueryResultDto =
            ApiResourceServiceFactory.getApiResourceClientService().findApiByPage(apiResourceQueryDto);
        if (resourceQueryResultDto == null) {
            throw new KDBizException(
                ResManager.loadKDString("查询云端API数据错误，请联系管理员。", "OpenApiCloudUpdatePlugin_7", "bos-open-formplugin"));
        }
        return resourceQueryResultDto;
    }

    /**
     * Asks the cloud for the full data of the given ids; errors reach the caller.
     */
    private ApiInfoResultDto queryApi(List<Long> ids) throws Exception {
        ApiInfoDto apiInfoDto = new ApiInfoDto();
        apiInfoDto.setApiIdList(ids);
        return ApiResourceServiceFactory.getApiResourceClientService().findApi(apiInfoDto);
    }

    /**
     * Paging reads the current filter's id list from the page cache and refills the entry through
     * buildEntity.
     */
    class MyEntryGridControl extends EntryGrid { // 自定义EntryGrid控件，扩展onFetchPageData方法

        protected boolean onFetchPageData(int pageIndex, int pageRows) {
            DynamicObject dataEntity = getModel().getDataEntity(true);
            if (getModel().getDataChanged()) {
            }
            DynamicObjectCollection entryEntities = getModel().getEntryEntity(this.getKey());
            entryEntities.clear();
            // For example page 3 with 20 rows per page starts at row 40.
            int startRowIndex = (pageIndex - 1) * pageRows;

            String filter = OpenApiCloudUpdatePlugin.this.getPageCache().get("filter");
            String idsStr = OpenApiCloudUpdatePlugin.this.getPageCache().get(filter);
            List<Long> ids = (List<Long>)JSON.parse(idsStr);
            try {
                // The cloud is asked for page pageIndex with PAGESIZE rows, not pageRows.
                ApiResourceQueryResultDto resourceQueryResultDto = queryApiListByPage(ids, PAGESIZE, pageIndex);
                buildEntity(resourceQueryResultDto);
            } catch (Exception e) {
                // Errors here are logged and shown, and the fetch is reported as failed.
                log.error(e.getMessage(), e);
                OpenApiCloudUpdatePlugin.this.getView().showErrorNotification(e.getMessage());
                return false;
            }

            // 设置分页起始行和每页行数
            dataEntity.getDataEntityState().setEntryStartRowIndex(getKey(), startRowIndex);
            // The entry's page size is set to PAGESIZE whatever pageRows was requested.
            dataEntity.getDataEntityState().setEntryPageSize(getKey(), PAGESIZE);
            return true;
        }

        public void setPageRows(int rows) {
            AbstractGrid.GridState entryState = this.getEntryState();
            // The new row count reaches the base grid only after the fetch succeeds.
            if (onFetchPageData(entryState.getCurrentPageIndex(), rows)) {
                super.setPageRows(rows);
            }
        }

    }

    /**
     * After a successful import the cached ids for the current filter are removed, so the reload
     * queries the cloud and compares modify times again; the stored filter JSON is parsed back
     * into the map.
     */
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        if (event.getActionId().equals(IMPORT_API) && null != event.getReturnData()
            && event.getReturnData().equals(Boolean.TRUE)) {
            String filter = getPageCache().get("filter");
            this.getPageCache().remove(filter);
            Map<String, Object> dataMap = (Map<String, Object>)JSON.parse(filter);
            queryApiListByQueryCondtion(dataMap);
        }
    }

    /**
     * 查询云资源应用申请信息中指定字段的值
     * 
     * @param key
     * @return
     */
    @Deprecated
    public static String getCloudValue(String key) {
        // Returns one field of the cloud resource application record; OpenApiException is thrown
        // when there is no record, its status is not "B", or its tenant and account ids differ
        // from the current request's.
        String properties =
            "number,name,publickey,status,fileserver,server_accountid,phone,server_url,tenantid,accountid";
        DynamicObject apply = BusinessDataServiceHelper.loadSingle("iscr_app_apply", properties, new QFilter[] {});
        if (apply == null) {
            // 如果应用密钥未开通则报错。
            // Cloud resource application is not enabled. Please go to [resource center]-[application key
            // application] interface to submit cloud resource key application.
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                    "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin"));
        }
        if (!"B".equals(apply.get("status"))) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                ResManager.loadKDString("云资源应用未开通，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                    "OpenApiCloudUpdatePlugin_4", "bos-open-formplugin"));
        }
        if (!isMatchEnvironment(apply)) {
            throw new OpenApiException(ApiErrorCode.Data_NotFound,
                ResManager.loadKDString("当前环境的租户ID或账套ID与申请信息不匹配，请前往【资源中心】-【应用密钥申请】界面提交云资源密钥开通申请。",
                    "OpenApiCloudUpdatePlugin_5", "bos-open-formplugin"));
        }
        log.info(key + "===" + apply.getString(key));
        return apply.getString(key);
    }

    /**
     * 判断当前环境是否匹配
     * 
     * @param apply
     * @return
     */
    @Deprecated
    public static boolean isMatchEnvironment(DynamicObject apply) {
        // True only when both the tenant id and the account id of the current request equal those
        // stored on the record.
        String curTenantId = RequestContext.get().getTenantId();
        String curAccountId = RequestContext.get().getAccountId();
        return curTenantId.equals(apply.getString("tenantid"))
            && curAccountId.equals(apply.getString("accountid"));
    }
}
