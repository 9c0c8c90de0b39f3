/*
 * Drives the OpenAPI service list page, where a tree on the left narrows the bill list on the
 * right. A listbox switches the tree between a cloud and app tree and a custom group tree. Event
 * handlers keep their state in page cache keys: the selected dimension, the chosen cloud id, the
 * current group node, the node to reselect, the group awaiting deletion, and a node-to-parent map.
 * setFilter reads those keys on every list refresh to build its query filters. Toolbar operations
 * open modal or tab forms, and their close or confirm callbacks finish the work: group
 * maintenance, batch grouping, status change, import, cloud update, and PDF, ZIP or Swagger
 * export. Whether the isasync custom parameter is present decides if the page behaves as the async
 * or the sync API list.
 */
package kd.bos.openapi.form.plugin;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.sql.ResultSet;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.db.SqlParameter;
import kd.bos.entity.ListboxItem;
import kd.bos.entity.Tips;
import kd.bos.entity.cache.AppCache;
import kd.bos.entity.cache.IAppCache;
import kd.bos.entity.datamodel.ListField;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.Listbox;
import kd.bos.filter.FilterContainer;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IConfirmCallBack;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.Control;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeCreateListDataProviderArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.events.AfterF7SelectEvent;
import kd.bos.form.field.events.AfterF7SelectListener;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.util.ApiUriModelCacheUtil;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.AsyncTypeEnum;
import kd.bos.openapi.common.constant.Version;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.ExportUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.TreeNodeUtil;
import kd.bos.openapi.form.util.pdf.ExportAndDownloadUtil;
import kd.bos.openapi.form.util.pdf.ExportPdfForMetaSchemaAPI;
import kd.bos.openapi.form.util.swagger.SwaggerUtil;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 列表
 */
public class OpenApiListPlugin extends StandardTreeListPlugin implements IConfirmCallBack, AfterF7SelectListener, TreeNodeClickListener, ListboxClickListener {
    /**
     * Logger used by exportSwagger when writing the export file fails with an IOException.
     */
    private static final Log log = LogFactory.getLog(OpenApiListPlugin.class);
    //控件
    private static final String BILL_LIST_STAP = "billlistap";

    /**
     * Key of the tree control that holds either the cloud/app tree or the custom group tree,
     * depending on the listbox dimension.
     */
    private static final String TREE_VIEW = "treeview";

    /**
     * Toolbar item that opens the application authorization form for the current app or cloud
     * node.
     */
    private static final String KEY_AUTHORIZE = "baritemap_authorize";

    /**
     * Used as both the operation key and the confirm callback id of the PDF export, so
     * confirmCallBack can finish a multi-row export.
     */
    private static final String KEY_EXPORTPDF = "exportpdf";

    /**
     * Item key checked in beforeItemClick; beforeDoOperation compares the same text literally.
     */
    private static final String KEY_STATUSCH = "statusch";//状态转换

    /**
     * Node id prefixes. rebuildNodeToMap and itemClick find them with contains and substring
     * calls, so an app node id looks like "app_42", a business object node "app_42_biz_7" and a
     * custom sort node "app_42_cus_9".
     */
    private static final String NODE_CLOUD = "cloud_";
    private static final String NODE_APP = "app_";
    private static final String NODE_BIZ = "biz_";
    private static final String NODE_CUS = "cus_";
    private static final String NODE_AI = "ai_";

    /**
     * Keys of the map built by rebuildNodeToMap, which is passed as custom parameters to the API
     * guide form.
     */
    private static final String APPID = "appid";
    private static final String BIZID = "bizid";
    private static final String CUSID = "cusid";
    /**
     * Custom parameter that carries the selected tree node's text to the authorization form.
     */
    private static final String APPNAME = "appName";//应用名称

    private static final String ENABLE = "enable";
    /**
     * Both the status field on API rows and the custom parameter that passes the shared status to
     * the status conversion form.
     */
    private static final String STATUS = "status";

    /**
     * Key under which rebuildNodeToMap stores the node QFilter; setFilter reads it back from the
     * same map.
     */
    private static final String FILTER = "filter";
    /**
     * Key in the tenant-scoped app cache written by cacheCloud.
     */
    private static final String OPENAPI_CLOUDID = "openapi_cloudId";
    private static final String ID = "Id";
    private static final String FIELD_VERSION = "version";
    /**
     * Field on API rows holding the service type as a numeric string; beforeShowBill and the quick
     * create callback map it to an ApiServiceType.
     */
    private static final String KEY_API_SERVICE_TYPE = "apiservicetype";

    /**
     * Entity of the API rows queried, loaded and updated throughout this plugin.
     */
    private static final String FORM_APISERVICE = "openapi_apilist";                // API服务
    private static final String FORM_APISERVICE_1 = "open_apiservice_new";          // API服务1.x
    private static final String FORM_APIQUIDE = "openapi_apiquide";                // API向导
    private static final String FORM_AI = "open_apiservice";
    private static final String FORM_APPAUTHORIZE = "openapi_appauthorize";              // 应用授权
    /**
     * Form id of the status conversion dialog, also used as its close callback id.
     */
    private static final String FORM_STATUS = "openapi_apilist_status";        // 状态转换
    private static final String FORM_OPEN_API_NEW = "openapi_apilist";                        //新建API
    private static final String FORM_OPEN_API_CUSTOMAPI = "openapi_customapi";                   //自定义插件API
    private static final String FORM_OPEN_API_SCRIPTAPI = "openapi_scriptapi";                   //脚本API
    private static final String FORM_OPEN_API_SERVLET = "openapi_customservlet";                   //自定义Servlet API

    /**
     * Values of the "type" custom parameter sent to the authorization form to say whether a cloud
     * or a single app is being authorized.
     */
    private static final String TYPE_CLOUD = "cloud";
    private static final String TYPE_APP = "app";
    /**
     * Buttons that maintain custom groups; they are hidden whenever the cloud/app dimension is
     * active.
     */
    private static final String BTN_NEW = "btnnew";
    private static final String BTN_EDIT = "btnedit";
    private static final String BTN_DEL = "btndel";

    /**
     * Log entity opened by the log toolbar item, filtered to one API's id.
     */
    private static final String FORM_LOG = "openapi_log_data";
    private static final String TBL_REF = "tblrefresh";
    private static final String TBL_OPE = "tblope";
    private static final String TBL_CUS = "tblcus";
    private static final String TBL_AI = "tblai";

    /**
     * Guide (new API) toolbar item; hidden on the async list.
     */
    private static final String TBL_NEW = "tblnew";

    private static final String CH_CLOUD = "chcloud";
    private static final String URL_FORMAT = "urlformat";
    private static final String KEY_LOG = "log";
    /**
     * Public operation keys handled in beforeDoOperation; CLOUD_UPDATE and IMPORT_API double as
     * close callback ids.
     */
    public static final String EXPORT_API = "exportapi";
    public static final String EXPORT_ZIP = "exportzip";
    public static final String IMPORT_API = "importapi";
    public static final String CLOUD_UPDATE = "cloudupdate";
    public static final String EXPORT_SWAGGER = "exportswagger";
    /**
     * listbox 相关
     */
    private static final String LISTBOXITEM_CLOUDAPP = "cloudApp";
    /**
     * Listbox item ids: cloudApp selects the cloud/app tree, custom selects the custom group tree.
     */
    private static final String LISTBOXITEM_CUSTOM = "custom";
    /**
     * Page cache key holding the active listbox item id; when it is missing,
     * isCloudAppTreeDimension treats the page as cloud/app.
     */
    private static final String LISTBOXFLAG = "listBoxFlag";
    private static final String LISTBOXAP = "listboxap";
    /**
     * Both the key of the cloud F7 field in the model and a page cache key holding the chosen
     * cloud id; treeNodeClick removes the cache entry, and setFilter then falls back to the model
     * value.
     */
    private static final String CHCLOUD = "chcloud";
    /**
     * Close and confirm callback ids for adding, editing and deleting a custom group.
     */
    private static final String ADDCUSTOMGROUP = "addcustomgroup";
    private static final String EDITCUSTOMGROUP = "editcustomgroup";
    private static final String DELETECUSTOMGROUP = "deletecustomgroup";
    /**
     * Custom parameter that tells the group form which node the new group is created under.
     */
    public static final String CURRENT_NODE = "current_node";
    /**
     * Page cache key for the node id that closedCallBack reselects after the group form closes.
     */
    private static final String CALLBACK_NODE = "callback_node";
    /**
     * Page cache key for the group number waiting on the delete confirmation, read back in
     * confirmCallBack.
     */
    private static final String DEL_NODE = "del_node";
    private static final String IS_PRESET = "is_preset";
    /**
     * Page cache key for the clicked group node number in the custom dimension; setFilter narrows
     * the list to that group's subtree.
     */
    private static final String CURRENT_GROUP_TREENODE = "current_group_treenode";
    /**
     * Both the operation key that opens the group picker and its close callback id, routed to
     * updateGroup.
     */
    private static final String BATCH_GROUP = "batchgroup";
    private static final String OPENAPI_BATCHGROUP = "openapi_batchgroup";
    /**
     * Group node id for which setFilter matches fixed group ids instead of the group's subtree
     * numbers.
     */
    private static final String CUSTOMGROUP_SYS = "customgroup-sys";

    /**
     * Quick create operation key; its list dialog closes with FORM_QUCIK_CREATE_SYNCAPI as the
     * callback id.
     */
    private static final String BTN_QUICKCREATE = "quickcreate";
    private static final String FORM_QUCIK_CREATE_SYNCAPI = "quick_create_syncapi";

    /**
     * Presence of this custom parameter marks the async list. As a field, "1" marks async APIs and
     * "0" or a single space marks sync ones.
     */
    public static final String ISASYNC = "isasync";

    /**
     * Operation keys that open a new async API form of a given service type, plus the async copy
     * button hidden on the sync list.
     */
    private static final String BTN_ASYNCNEW = "asyncnew";
    private static final String BTN_OPERATIONNEW = "operationnew";
    private static final String BTN_PLUGINNEW = "pluginnew";
    private static final String BTN_SCRIPTNEW = "scriptnew";
    private static final String BTN_ASYNCCOPY = "aysnccopy";


    /**
     * Only delegates to the standard tree list plugin.
     */
    @Override
    public void initTreeToolbar(EventObject e) {
        super.initTreeToolbar(e);
    }

    /**
     * Swaps in OpenApiListDataProvider, so the list rows are fetched through that provider instead
     * of the default one.
     */
    public void beforeCreateListDataProvider(BeforeCreateListDataProviderArgs args) {
        // 使用自定义的列表数据提供者
        args.setListDataProvider(new OpenApiListDataProvider());
    }

    /**
     * Wires the controls to this plugin: toolbar items, the cloud F7 field, tree node clicks,
     * listbox clicks, and clicks on the three group buttons.
     */
    @Override
    public void registerListener(EventObject e) {

        super.registerListener(e);

        this.addItemClickListeners("toolbarap");
        BasedataEdit edit = this.getControl(CHCLOUD);
        edit.addAfterF7SelectListener(this);

        TreeView treeView = getView().getControl(TREE_VIEW);
        treeView.addTreeNodeClickListener(this);

        Listbox box = getView().getControl(LISTBOXAP);
        box.addListboxClickListener(this);

        //新建
        this.addClickListeners(BTN_NEW, BTN_EDIT, BTN_DEL);
        // On first open no listbox flag is cached yet, so this is true and the group buttons start
        // hidden.
        if (isCloudAppTreeDimension()) {
            getView().setVisible(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
        }
    }

    /**
     * Builds the initial tree and sets toolbar visibility for the sync or async variant of the
     * list.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        TreeView treeView = getView().getControl(TREE_VIEW);
        // Clears any nodes before the listbox default is cached and the tree for that dimension is
        // built.
        treeView.deleteAllNodes();
        // initListbox must run first: it caches the default dimension that isCloudAppTreeDimension
        // reads below.
        initListbox();
        if (isCloudAppTreeDimension()) {
            getView().setVisible(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
            treeApp();
        } else {
            initCustomGroupTree();
        }
        BillList billList = getView().getControl(BILL_LIST_STAP);
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // A map without isasync means the sync list: async-only buttons are hidden, and so is the
        // isasync column if the list has one.
        if (customParams != null && !customParams.containsKey(ISASYNC)) {
            this.getView().setVisible(false, new String[]{BTN_QUICKCREATE, BTN_ASYNCNEW, BTN_ASYNCCOPY});
            List<ListField> listFields = billList.getListFields();
            // The column is hidden only when a list field named isasync exists.
            for (ListField listField : listFields) {
                if (listField.getFieldName().equals(ISASYNC)) {
                    billList.getView().setVisible(false, new String[]{ISASYNC});
                }
            }
        } else {
            // 设置过滤器Tips
            FilterContainer filterContainer = getControl("filtercontainerap");
            // On the async list a localized text tip is attached to the filter container, and the
            // guide and cloud update items are hidden.
            Tips tips = new Tips();
            tips.setType("text");
            tips.setContent(new LocaleString(ResManager.loadKDString("\u5f02\u6b65API\u91c7\u7528\u5f02\u6b65\u4f20\u8f93\u65b9\u5f0f\uff0c\u63a5\u53e3\u8c03\u7528\u65b9\u65e0\u9700\u7b49\u5f85API\u6267\u884c\u7ed3\u679c\uff0c\u53ef\u4ee5\u7ee7\u7eed\u6267\u884c\u5176\u4ed6\u4efb\u52a1\uff0c\u4e0d\u4f1a\u9020\u6210\u4e3b\u6d41\u7a0b\u963b\u585e\uff0c\u9002\u7528\u4e8e\u5927\u6570\u636e\u91cf\u67e5\u8be2\u6216\u540c\u6b65\u573a\u666f\u3002", "OpenApiListPlugin_34", "bos-open-formplugin", new Object[0])));
            filterContainer.addTips(tips);
            this.getView().setVisible(false, new String[]{TBL_NEW, CLOUD_UPDATE});
        }
    }

    /**
     * 定制化分组
     */
    private void initCustomGroupTree() {
        // Rebuilds the group tree from TreeNodeUtil, makes its root both the model root and the
        // current node, and pushes the tree to the client.
        TreeView treeView = getView().getControl(TREE_VIEW);
        treeView.deleteAllNodes();
        TreeNode root = TreeNodeUtil.initCustomGroupTree();
        treeView.addNode(root);
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        getView().updateView(TREE_VIEW);
    }

    private void initListbox() {
        // 视图初始化 默认分组
        String dimension = getView().getPageCache().get(LISTBOXFLAG);
        // A dimension already in the page cache is kept; only a missing one defaults to cloudApp.
        if (StringUtil.isEmpty(dimension)) {
            dimension = LISTBOXITEM_CLOUDAPP;
            getView().getPageCache().put(LISTBOXFLAG, dimension);
        }
        Listbox box = getView().getControl(LISTBOXAP);
        // 初始化listBox
        ListboxItem cloudAppListboxItem = new ListboxItem(LISTBOXITEM_CLOUDAPP, ResManager.loadKDString("\u9ed8\u8ba4\u5206\u7ec4", "OpenApiListPlugin_16", "bos-open-formplugin", new Object[0]));
        ListboxItem customListboxItem = new ListboxItem(LISTBOXITEM_CUSTOM, ResManager.loadKDString("\u81ea\u5b9a\u4e49", "OpenApiListPlugin_17", "bos-open-formplugin", new Object[0]));
        // Both items are added on each call and the cached dimension is activated, so the listbox
        // matches the state isCloudAppTreeDimension reports.
        box.addItems(Arrays.asList(cloudAppListboxItem, customListboxItem));
        box.activeItem(dimension);
    }

    /**
     * Empty body with no super call, so tree toolbar clicks do nothing on this page.
     */
    public void treeToolbarClick(EventObject e) {
    }

    /**
     * Switches the tree between dimensions, resetting the search text, and ends with a list
     * refresh so setFilter rebuilds its filters from the new page cache state.
     */
    public void listboxClick(ListboxEvent event) {
        TreeView treeView = getControl(TREE_VIEW);
        BillList billList = getControl(BILL_LIST_STAP);
        Search searchap = getControl("searchap");
        searchap.setSearchKey("");
        if (event.getItemId().equals(LISTBOXITEM_CLOUDAPP)) {
            // Dropping the group node matters because setFilter applies the group subtree filter
            // whenever this key is present, whatever the dimension.
            getView().getPageCache().remove(CURRENT_GROUP_TREENODE);
            //切换页面重置menuitem
            getView().getPageCache().put(LISTBOXFLAG, LISTBOXITEM_CLOUDAPP);
            // Taken together, these two calls leave the cloud picker visible and the group buttons
            // hidden.
            getView().setVisible(Boolean.TRUE, new String[]{CHCLOUD, BTN_NEW, BTN_EDIT, BTN_DEL});
            getView().setVisible(Boolean.FALSE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});

            treeView.deleteAllNodes();

            // With no cloud chosen, the full app tree is built; otherwise only the chosen cloud's
            // branch is built.
            if (null == this.getModel().getValue(CHCLOUD)) {
                treeApp();
            } else {
                DynamicObject cloud = (DynamicObject) this.getModel().getValue(CHCLOUD);
                treeView.deleteAllNodes();
                // The cloud id goes into the tenant-wide app cache and also into the page cache,
                // where setFilter uses it to filter by cloud until a node is clicked.
                cacheCloud(cloud.getString(ID));
                buildTreeByCloud(treeView, cloud.getString(ID));
                getView().getPageCache().put(CHCLOUD, cloud.getString(ID));
            }
        } else if (event.getItemId().equals(LISTBOXITEM_CUSTOM)) {
            getView().setVisible(Boolean.TRUE, new String[]{BTN_NEW, BTN_EDIT, BTN_DEL});
            getView().setVisible(Boolean.FALSE, new String[]{CHCLOUD});

            getView().getPageCache().put(LISTBOXFLAG, LISTBOXITEM_CUSTOM);
            // In the custom dimension, CHCLOUD is hidden and the group tree replaces the cloud
            // tree.
            initCustomGroupTree();
        }
        billList.clearSelection();
        billList.refresh();
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control) evt.getSource();
        String currGroupNumber = getTreeModel().getCurrentNodeId().toString();
        if (control.getKey().equals(BTN_NEW)) {
            // 添加系统预置组检验
            if (isPreSetSort(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("\u7cfb\u7edf\u9884\u7f6e\u5206\u7ec4\u4e0d\u80fd\u65b0\u589e\u3002", "OpenApiListPlugin_26", "bos-open-formplugin", new Object[0]));
                return;
            }
            // 校验分组级别
            if (checkGroupLevelIsExceed(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("\u5206\u7ec4\u5c42\u7ea7\u4e0d\u80fd\u8d85\u8fc7\u4e09\u7ea7\u3002", "OpenApiListPlugin_31", "bos-open-formplugin", new Object[0]));
                return;
            }

            // 缓存当前节点id 用于回调刷新指定节点
            getPageCache().put(CALLBACK_NODE, getTreeModel().getCurrentNodeId().toString());
            BillShowParameter param = new BillShowParameter();
            param.setFormId("open_customgroup");

            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.ADDNEW);
            // The form receives the current node id as the parent of the group to be created.
            param.setCustomParam(CURRENT_NODE, getTreeModel().getCurrentNodeId().toString());
            param.setCaption(ResManager.loadKDString("\u65b0\u589e\u5206\u7ec4", "OpenApiListPlugin_18", "bos-open-formplugin", new Object[0]));
            param.setCloseCallBack(new CloseCallBack(this, ADDCUSTOMGROUP));
            getView().showForm(param);
        } else if (control.getKey().equals(BTN_EDIT)) {
            // An empty current node id is rejected before an edit can open.
            if ("".equals(getTreeModel().getCurrentNodeId().toString())) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u4e2d\u975e\u6839\u8282\u70b9\u3002", "OpenApiListPlugin_25", "bos-open-formplugin", new Object[0]));
                return;
            }
            // 添加系统预置组检验
            if (isPreSetSort(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("\u7cfb\u7edf\u9884\u7f6e\u5206\u7ec4\u4e0d\u80fd\u7f16\u8f91\u3002", "OpenApiListPlugin_27", "bos-open-formplugin", new Object[0]));
                return;
            }
            // 缓存当前节点id 用于回调刷新指定节点
            getPageCache().put(CALLBACK_NODE, getTreeModel().getCurrentNodeId().toString());
            BillShowParameter param = new BillShowParameter();
            param.setFormId("open_customgroup");
            // The pk is resolved from the group number; it is null when no stored group has that
            // number.
            param.setPkId(getCustomGroupPkIdByNumber(getTreeModel().getCurrentNodeId().toString()));
            param.getOpenStyle().setShowType(ShowType.Modal);
            param.setStatus(OperationStatus.EDIT);
            param.setCaption(ResManager.loadKDString("\u7f16\u8f91\u5206\u7ec4", "OpenApiListPlugin_19", "bos-open-formplugin", new Object[0]));
            param.setCloseCallBack(new CloseCallBack(this, EDITCUSTOMGROUP));
            getView().showForm(param);

        } else if (control.getKey().equals(BTN_DEL)) {
            // An empty group number is rejected for delete, just as it is for edit.
            if ("".equals(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("\u6839\u8282\u70b9\u4e0d\u80fd\u5220\u9664\u3002", "OpenApiListPlugin_21", "bos-open-formplugin", new Object[0]));
                return;
            }
            // 添加系统预置组检验
            if (isPreSetSort(currGroupNumber)) {
                getView().showTipNotification(ResManager.loadKDString("\u7cfb\u7edf\u9884\u7f6e\u5206\u7ec4\u4e0d\u80fd\u5220\u9664\u3002", "OpenApiListPlugin_22", "bos-open-formplugin", new Object[0]));
                return;
            }

            // 缓存当前删除的节点id
            getPageCache().put(DEL_NODE, currGroupNumber);

            // The check covers the group and every descendant in the current tree; it changes only
            // the confirm wording, since both confirmations share the same callback id.
            boolean existsApi = QueryServiceHelper.exists(FORM_APISERVICE, new QFilter[]{new QFilter("group.number", "in", this.getAllChildNumber(currGroupNumber))});
            DynamicObject group = QueryServiceHelper.queryOne("open_customgroup", "name", new QFilter[]{new QFilter("number", "=", currGroupNumber)});
            String groupName = group.getString("name");
            if (existsApi) {
                getView().showConfirm(String.format(ResManager.loadKDString("\u5206\u7ec4\u201c%1$s\u201d\u5b58\u5728\u5173\u8054API\uff0c\u5220\u9664\u540e\u8be5\u5206\u7ec4\u4e0b\u7684API\u4f1a\u5f52\u5e76\u5230\u672a\u5206\u7ec4\u91cc\uff0c\u662f\u5426\u7ee7\u7eed\uff1f", "OpenApiListPlugin_20", "bos-open-formplugin", new Object[0]), groupName), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETECUSTOMGROUP));
            } else {
                getView().showConfirm(String.format(ResManager.loadKDString("\u662f\u5426\u5220\u9664\u5206\u7ec4\u201c%1$s\u201d\uff1f", "OpenApiListPlugin_24", "bos-open-formplugin", new Object[0]), groupName), MessageBoxOptions.YesNo, new ConfirmCallBackListener(DELETECUSTOMGROUP));
            }
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Without a parent form id, only the filters added by super remain.
        if (getView().getFormShowParameter().getParentFormId() == null) {
            return;
        }
        e.getQFilters();
        //不从向导页面打开，不显示系统API
        if (!"true".equals(ApiPluginUtil.getVisibleSysApi(getView()))) {
            e.getQFilters().add(new QFilter("is_sys_api", QCP.equals, "0"));
        }
        Map<String, Object> customParams = getView().getFormShowParameter().getCustomParams();
        // The async list keeps isasync "1"; the sync list keeps "0" or a single space.
        if (customParams != null && customParams.containsKey(ISASYNC)) {
            e.getQFilters().add(new QFilter(ISASYNC, QCP.equals, "1"));
        } else {
            e.getQFilters().add(new QFilter(ISASYNC, QCP.equals, "0").or(new QFilter(ISASYNC, QCP.equals, " ")));
        }
        // Both branches filter by the same chosen cloud and differ only in the source of its id.
        // The page cache id applies until a tree node click removes it; after that the model's F7
        // value is used. Neither applies in the custom dimension.
        if (null != getView().getPageCache().get(CHCLOUD) && isCloudAppTreeDimension()) {
            String cloudId = getView().getPageCache().get(CHCLOUD);
            e.getQFilters().add(new QFilter("appid.bizcloud.Id", QCP.equals, cloudId));
        } else if (null == getView().getPageCache().get(CHCLOUD) && null != this.getModel().getValue(CHCLOUD) && isCloudAppTreeDimension()) {
            String cloudId = ((DynamicObject) this.getModel().getValue(CHCLOUD)).getString(ID);
            e.getQFilters().add(new QFilter("appid.bizcloud.Id", QCP.equals, cloudId));
        }

        String curGroupTreeNode = getView().getPageCache().get(CURRENT_GROUP_TREENODE);
        if (null != curGroupTreeNode) {
            // The preset system node matches group id 0 or one fixed id. Any other node matches
            // the group numbers of its subtree.
            if (CUSTOMGROUP_SYS.equals(curGroupTreeNode)) {
                e.getQFilters().add(new QFilter("group.id", QCP.in, Arrays.asList(0L, 1850849832719633408L)));
            } else {
                List<String> allChildId = getAllChildNumber(curGroupTreeNode);
                // An empty list means the node is not in the current tree model, and no group
                // filter is added.
                if (allChildId.size() > 0) {
                    e.getQFilters().add(new QFilter("group.number", QCP.in, allChildId.toArray()));
                }
            }
        }

        // A node filter is added whenever an app, business object or custom sort node is current,
        // in either dimension.
        String treeNodeId = getTreeModel().getCurrentNodeId().toString();
        if (StringUtils.isNotEmpty(treeNodeId)) {
            Map<String, Object> nodeMap = rebuildNodeToMap();
            QFilter qFilter = (QFilter) nodeMap.get(FILTER);
            if (qFilter != null) {
                e.getQFilters().add(qFilter);
            }
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        BillList billList = getControl(BILL_LIST_STAP);
        if (event.getActionId().equals(FORM_STATUS)) {

            // Only a Boolean TRUE return counts as a status change. The cached ACL models of the
            // selected rows are then dropped and the list reloads; any other return shows a tip.
            if (null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
                getView().showSuccessNotification(ResManager.loadKDString("\u72b6\u6001\u8f6c\u6362\u6210\u529f\u3002", "OpenApiListPlugin_0", "bos-open-formplugin", new Object[0]), 2000);
                ApilAclManager.removeApiAclInfoModel(getSelectRows());
                billList.refresh();
            } else {
                getView().showTipNotification(ResManager.loadKDString("\u65e0\u72b6\u6001\u53d8\u66f4\u3002", "OpenApiListPlugin_1", "bos-open-formplugin", new Object[0]), 2000);
            }

        } else if (event.getActionId().equals("refresh")) {

            // For the "refresh" action, "norefresh" and null do nothing, "refresh" reloads only
            // the list, and any other value also rebuilds the tree through refreshList.
            if (null != event.getReturnData() && event.getReturnData().equals("norefresh")) {
                return;
            }

            if (null != event.getReturnData() && event.getReturnData().equals("refresh")) {
                billList.refresh();
                return;
            }
            if (null == event.getReturnData()) {
                return;
            } else {
                refreshList();
            }

        } else if (event.getActionId().equals(IMPORT_API)) {
            // A TRUE return from the import form rebuilds the tree and list; any other return
            // leaves them unchanged.
            if (null != event.getReturnData() && event.getReturnData().equals(Boolean.TRUE)) {
                refreshList();
                billList.refresh();
            }
        } else if (event.getActionId().equals(CLOUD_UPDATE)) {
            // The tree and list are rebuilt whatever the cloud update form returns.
            refreshList();
        } else if (event.getActionId().equals(ADDCUSTOMGROUP) || event.getActionId().equals(EDITCUSTOMGROUP)) {
            // The group tree is rebuilt to show the saved group, and the node cached before the
            // form opened is clicked again. A node missing from the new tree is ignored by
            // defaultClickNode.
            initCustomGroupTree();
            String treeNodeId = getPageCache().get(CALLBACK_NODE);
            if (treeNodeId != null && !"".equals(treeNodeId)) {
                TreeNode treeNode = TreeNodeUtil.getTreeNodeById(getTreeModel().getRoot(), treeNodeId);
                defaultClickNode(treeNode);
            }

        } else if (event.getActionId().equals(BATCH_GROUP)) {
            // updateGroup ignores a return value that is not a selected-row collection, such as
            // when the picker closes without a choice.
            Object result = event.getReturnData();
            updateGroup(billList, result);
        } else if(event.getActionId().equals(FORM_QUCIK_CREATE_SYNCAPI)){
            // The quick create picker returns the chosen sync API. Its stored service type, parsed
            // as an int and mapped by ApiServiceType.get, selects the entity form. That form opens
            // in a new tab as a copy of the chosen pk, flagged async, and its custom parameter
            // carries the type's ordinal.
            ListSelectedRowCollection returnData = (ListSelectedRowCollection) event.getReturnData();
            if(returnData != null){
                // Only the first returned row is used.
                Object primaryKeyValue = returnData.get(0).getPrimaryKeyValue();
                DynamicObject api = QueryServiceHelper.queryOne(FORM_APISERVICE, KEY_API_SERVICE_TYPE, new QFilter[]{new QFilter("id", QCP.equals, primaryKeyValue)});
                if(api != null){
                    ApiServiceType apiServiceType = ApiServiceType.get(Integer.parseInt(String.valueOf(api.get(KEY_API_SERVICE_TYPE))));
                    BaseShowParameter showParameter = new BaseShowParameter();
                    showParameter.setFormId(apiServiceType.getEntityName());
                    showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                    showParameter.setCustomParam(KEY_API_SERVICE_TYPE, String.valueOf(apiServiceType.ordinal()));
                    showParameter.setCustomParam("iscopy", true);
                    showParameter.setCustomParam(ISASYNC,"true");
                    showParameter.setPkId(primaryKeyValue);
                    getView().showForm(showParameter);
                }
            }
        }
    }

    /**
     * 默认选中节点并切换到对应API信息页面
     *
     * @param node
     */
    private void defaultClickNode(TreeNode node) {
        // A null node, such as one not found after a rebuild, is skipped.
        if (node == null) {
            return;
        }
        TreeView treeView = getView().getControl(TREE_VIEW);
        // Registers this plugin as the tree click listener before focusing the node and issuing a
        // click with the node's parent id and its own id.
        treeView.addTreeNodeClickListener(this);
        treeView.focusNode(node);
        treeView.treeNodeClick(node.getParentid(), node.getId());
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (MessageBoxResult.Yes == evt.getResult() && StringUtils.equals(evt.getCallBackId(), DELETECUSTOMGROUP)) {
            String number = getPageCache().get(DEL_NODE);
            deleteGroup(number);
        }
        if (StringUtils.equals(evt.getCallBackId(), KEY_EXPORTPDF)) {
            ListSelectedRowCollection selectRows = getSelectRows();
            // More than 500 selected rows are refused before the answer is looked at.
            if (selectRows.size() > 500) {
                this.getView().showTipNotification(ResManager.loadKDString("\u5bfc\u51fa\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7500\u6761\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "OpenApiListPlugin_33", "bos-open-formplugin", new Object[0]));
                return;
            }
            String filePath = null;
            // Yes gives one merged PDF named by the current millisecond time. For example, three
            // rows give one file, or three files named after each row when the answer is No.
            if (MessageBoxResult.Yes == evt.getResult()) {
                try {
                    Object[] ids = selectRows.getPrimaryKeyValues();
                    filePath = ExportPdfForMetaSchemaAPI.batchGeneratePdf(ids);
                    ExportAndDownloadUtil.download(this.getView(), filePath, System.currentTimeMillis() + ".pdf", true);
                } catch (Throwable e) {
                    this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5bfc\u51fapdf\u5f02\u5e38 \uff0c%1$s", "OpenApiListPlugin_6", "bos-open-formplugin", new Object[0]), e.getMessage()));
                }
            } else {
                // Each row has its own try, so a failing row shows a tip and the remaining rows
                // still export.
                for (ListSelectedRow selectRow : selectRows) {
                    try {
                        String name = selectRow.getName();
                        filePath = ExportPdfForMetaSchemaAPI.generateSinglePdf((Long) selectRow.getPrimaryKeyValue());
                        ExportAndDownloadUtil.download(this.getView(), filePath, name + ".pdf", true);
                    } catch (Throwable e) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5bfc\u51fapdf\u5f02\u5e38 \uff0c%1$s", "OpenApiListPlugin_6", "bos-open-formplugin", new Object[0]), e.getMessage()));
                    }
                }
            }
        }
    }

    /**
     * 删除分组
     *
     * @param number
     */
    private void deleteGroup(String number) {
        // APIs in the group or any of its descendants have their group cleared and are saved
        // before the groups are deleted, so none is left pointing at a deleted group.
        List<String> allChildNumber = getAllChildNumber(number);
        DynamicObject[] apis = BusinessDataServiceHelper.load(FORM_APISERVICE, "group", new QFilter[]{new QFilter("group.number", "in", allChildNumber)});
        if (CollectionUtil.isNotEmpty(apis)) {
            for (DynamicObject api : apis) {
                api.set("group", null);
            }
            SaveServiceHelper.save(apis);
        }
        // 删除节点以及子节点
        deleteChildrenGroup(number);
        initCustomGroupTree();
        defaultClickNode(getTreeModel().getRoot());

    }

    /**
     * 获取节点及其所有子节点的编号
     *
     * @param number
     * @return
     */
    private List<String> getAllChildNumber(String number) {
        // Group numbers are the node ids of the group tree, so the lookup runs against whatever
        // tree the model holds now; a number with no node gives an empty list.
        TreeNode root = getTreeModel().getRoot();
        TreeNode targetNode = TreeNodeUtil.getTreeNodeById(root, number);
        List<String> allChildNumber = new ArrayList<>();
        if (targetNode != null) {
            TreeNodeUtil.getAllChildId(allChildNumber, targetNode);
        }
        return allChildNumber;
    }

    /**
     * 是否是系统预置分组
     *
     * @param number
     * @return
     */
    private boolean isPreSetSort(String number) {
        QFilter[] qFilters = QFilterUtil.builder().put("number", QCP.equals, number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", IS_PRESET, qFilters);
        // A missing group row gives false, so an unknown number counts as not preset.
        return dynamicObject != null ? dynamicObject.getBoolean(IS_PRESET) : false;
    }

    /**
     * 检验分组层级是否超过三级
     *
     * @param number
     * @return
     */
    private boolean checkGroupLevelIsExceed(String number) {
        QFilter[] qFilters = QFilterUtil.builder().put("number", QCP.equals, number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", "level", qFilters);
        // A level above 2 counts as exceeding the limit: level 3 gives true and level 2 gives
        // false. A missing group gives false.
        return dynamicObject != null ? dynamicObject.getInt("level") > 2 : false;
    }

    /**
     * 根据number获取主键id
     *
     * @param number
     * @return
     */
    private Long getCustomGroupPkIdByNumber(String number) {
        QFilter[] qFilters = QFilterUtil.builder().put("number", QCP.equals, number).build();
        DynamicObject dynamicObject = QueryServiceHelper.queryOne("open_customgroup", ID, qFilters);
        if (dynamicObject != null) {
            // Null means no stored group has this number; the edit form then opens with a null pk.
            return dynamicObject.getLong(ID);
        }
        return null;
    }

    /**
     * Deletes a group subtree from the bottom up while the tree model still holds the deleted
     * nodes. For example, with A over B and C, and B over D, deleting A recurses into B (which
     * deletes D, then B) and into C, then deletes A; D is skipped at A's level because its parent
     * is B.
     */
    private void deleteChildrenGroup(String number) {
        List<String> childNumbers = getAllChildNumber(number);
        if (CollectionUtil.isNotEmpty(childNumbers)) {
            // The number list holds the node's own number and all its descendants. Only the direct
            // children recurse, each deleting its own subtree, so every group is deleted once.
            for (String childNumber : childNumbers) {
                // Every number here came from the same tree, so the lookup finds a node for each
                // one and its parent id can be compared.
                if (childNumber.equals(number) || !number.equals(TreeNodeUtil.getTreeNodeById(getTreeModel().getRoot(), childNumber).getParentid())) {
                    continue;
                }
                deleteChildrenGroup(childNumber);
            }
        }
        // Descendants are deleted before their parent. The pk is looked up by number; a group
        // no longer stored is skipped.
        Long pkId = getCustomGroupPkIdByNumber(number);
        if (pkId != null) {
            OperationServiceHelper.executeOperate("delete", "open_customgroup", new Object[]{pkId}, OperateOption.create());
        }
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent arg) {
        super.beforeShowBill(arg);

        BaseShowParameter showParameter = (BaseShowParameter) arg.getParameter();
        //判断是否列表打开API，如果是列表打开，则需要判断API的类型
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingleFromCache(showParameter.getPkId(), showParameter.getFormId(), FIELD_VERSION + "," + KEY_API_SERVICE_TYPE);
        // 将ApiService的多种类型API打开到它们的新窗口
        if ("2".equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            showParameter.setFormId(FORM_OPEN_API_CUSTOMAPI);
        } else if ((ApiServiceType.SCRIPT.ordinal() + "").equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            showParameter.setFormId(FORM_OPEN_API_SCRIPTAPI);
        } else if ((ApiServiceType.CUSTSERVLET.ordinal() + "").equalsIgnoreCase(dynamicObject.getString(KEY_API_SERVICE_TYPE))) {
            showParameter.setFormId(FORM_OPEN_API_SERVLET);
        }
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent arg) {
        super.beforeItemClick(arg);
        // Status conversion and Swagger export are cancelled before their operation runs when no
        // row is selected.
        if (KEY_STATUSCH.equals(arg.getItemKey()) || EXPORT_SWAGGER.equals(arg.getItemKey())) {
            ListSelectedRowCollection rows = getSelectRows();
            if (rows.size() <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u884c\u6570\u636e\u3002", "OpenApiListPlugin_2", "bos-open-formplugin", new Object[0]));
                arg.setCancel(true);
            }
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            if (BATCH_GROUP.equals(operateKey)) {
                createShowGroupF7Form();
            } else if (BTN_OPERATIONNEW.equals(operateKey)) {
                String entityName = ApiServiceType.OPERATION.getEntityName();
                String apiservicetype = String.valueOf(ApiServiceType.OPERATION.ordinal());
                showAsyncForm(entityName, apiservicetype);
            } else if (BTN_PLUGINNEW.equals(operateKey)) {
                String entityName = ApiServiceType.CUSTOM.getEntityName();
                String apiservicetype = String.valueOf(ApiServiceType.CUSTOM.ordinal());
                showAsyncForm(entityName, apiservicetype);
            } else if (BTN_SCRIPTNEW.equals(operateKey)) {
                String entityName = ApiServiceType.SCRIPT.getEntityName();
                String apiservicetype = String.valueOf(ApiServiceType.SCRIPT.ordinal());
                showAsyncForm(entityName, apiservicetype);
            } else if (BTN_QUICKCREATE.equals(operateKey)) {
                ListShowParameter listShowParameter = ShowFormHelper.createShowListForm(FORM_APISERVICE, false, 0);
                ListFilterParameter filterParameter = new ListFilterParameter();
                // The picker lists version-two sync APIs, excluding the AI and custom servlet
                // types.
                QFilter[] qFilter = QFilterUtil.builder()
                        .put(KEY_API_SERVICE_TYPE, QCP.not_equals, String.valueOf(ApiServiceType.AI.getCode()))
                        .put(KEY_API_SERVICE_TYPE, QCP.not_equals, String.valueOf(ApiServiceType.CUSTSERVLET.getCode()))
                        .put(ISASYNC, QCP.equals, AsyncTypeEnum.SYNC.getValue())
                        .put(Version.VERSION, QCP.equals, Version.TWO.getVer())
                        .build();
                filterParameter.setQFilters(Arrays.asList(qFilter));
                listShowParameter.setListFilterParameter(filterParameter);
                listShowParameter.setCloseCallBack(new CloseCallBack(this, FORM_QUCIK_CREATE_SYNCAPI));
                getView().showForm(listShowParameter);
            }
        }
    }

    private void showAsyncForm(String entityName, String apiservicetype) {
        // No pk is set, so the editor opens empty, with the service type and an isasync "true"
        // flag as custom parameters.
        BaseShowParameter showParameter = new BaseShowParameter();
        showParameter.setFormId(entityName);
        showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        showParameter.setCustomParam(KEY_API_SERVICE_TYPE, apiservicetype);
        showParameter.setCustomParam(ISASYNC, "true");
        getView().showForm(showParameter);
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);

        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            ListSelectedRowCollection listSelectedRows = args.getListSelectedData();
            if (ApiOperationType.DELETE.getOp().equalsIgnoreCase(operateKey)) {
                Object[] idList = listSelectedRows.getPrimaryKeyValues();
                // Only the ids, URL formats and statuses of the selected APIs are loaded for the
                // disabled check below.
                DynamicObject[] apis = BusinessDataServiceHelper.load(FORM_APISERVICE, "id,urlformat,status", new QFilter[]{new QFilter("id", QCP.in, idList)});

                // Disabled APIs lose their URI model cache entry as they are met. That happens
                // even when another selected API is still enabled and allDisabled ends up false.
                boolean allDisabled = true;
                // If none of the selected ids loads, allDisabled stays true and the cleanup below
                // still runs.
                for (DynamicObject api : apis) {
                    if (ApiStatus.DISABLE.getCode().equals(api.getString("status"))) {
                        ApiUriModelCacheUtil.removeApiModelCache(api.getString("urlformat"));
                    } else {
                        allDisabled = false;
                    }
                }
                // 仅当选中的API都已禁用时处理
                if (allDisabled) {
                    // Each id's summary rows with ftype up to 2 are moved to the negated id. For
                    // example, fapiid 123 becomes -123. Ids that convert to 0 or a negative number
                    // are skipped.
                    String sql = "Update t_openapi_statdata_sum set fapiid= ? where ftype<=2 and fapiid = ?";
                    // The same parameter array is refilled for each id: the first entry is the
                    // negated id for SET, the second the id for WHERE.
                    SqlParameter[] params = new SqlParameter[2];
                    for (Object id : idList) {
                        long apiId = DataUtil.l(id);
                        if (apiId > 0) {
                            params[0] = new SqlParameter(":Fapiid", Types.BIGINT, -apiId);
                            params[1] = new SqlParameter(":Fapiid", Types.BIGINT, apiId);
                            DB.execute(DBRoute.basedata, sql, params);
                        }
                    }
                    //回调日志删除
                    DeleteServiceHelper.delete("openapi_callback", new QFilter[]{new QFilter("apiid", QCP.in, idList)});
                }
            } else if ("statusch".equalsIgnoreCase(operateKey)) {
                // The selected rows must all share one status. For example, two enabled rows open
                // the dialog with that status, while an enabled and a disabled row show a tip and
                // open nothing.
                List<Long> ids = new ArrayList<>();
                for (ListSelectedRow row : listSelectedRows) {
                    ids.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
                }
                DynamicObjectCollection apis = QueryServiceHelper.query(FORM_APISERVICE, "Id,status", new QFilter(ID, QCP.in, ids).toArray());
                // The status stays empty when no row loads, and the dialog then receives an empty
                // status.
                String status = "";
                for (DynamicObject api : apis) {
                    if (StringUtil.isEmpty(status)) {
                        status = api.getString(STATUS);
                    } else if (!status.equals(api.getString(STATUS))) {
                        this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u72b6\u6001\u76f8\u540c\u7684\u6570\u636e\u3002", "OpenApiListPlugin_3", "bos-open-formplugin", new Object[0]));
                        return;
                    }
                }
                // 打开状态转换界面
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId(FORM_STATUS);
                // The dialog receives the selected ids and their common status and reports back
                // through closedCallBack under FORM_STATUS.
                showParameter.setCustomParam("pks", ids);
                showParameter.setCustomParam(STATUS, status);

                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, FORM_STATUS));
                this.getView().showForm(showParameter);
            } else if (EXPORT_API.equals(operateKey) || EXPORT_ZIP.equals(operateKey)) {
                try {
                    // Up to 100 rows are exported, and more cancels the operation with a tip. The
                    // ZIP variant also passes the app name taken from the focused tree node.
                    if (listSelectedRows.size() <= 100) {
                        if (EXPORT_API.equals(operateKey)) {
                            ExportUtil.export(this.getView(), getSelectRows(), false);
                        } else {
                            String appName = getCurAppName();
                            ExportUtil.export(this.getView(), getSelectRows(), true, appName);
                        }

                    } else {
                        this.getView().showTipNotification(ResManager.loadKDString("\u5bfc\u51fa\u6570\u91cf\u4e0d\u80fd\u8d85\u8fc7100\u6761\uff0c\u8bf7\u91cd\u65b0\u9009\u62e9\u3002", "OpenApiListPlugin_13", "bos-open-formplugin", new Object[0]));
                        args.setCancel(true);
                    }
                } catch (Exception e) {
                    // Any export exception is rethrown as an OpenApiException with
                    // ApiErrorCode.ERROR.
                    throw new OpenApiException(e, ApiErrorCode.ERROR, ResManager.loadKDString("\u5bfc\u51faAPI\u5f02\u5e38 \uff0c\u5f02\u5e38\u4fe1\u606f{}", "OpenApiListPlugin_11", "bos-open-formplugin", new Object[0]), new Object[0]);
                }
            } else if (IMPORT_API.equals(operateKey)) {
                FormShowParameter showParameter = new FormShowParameter();
                showParameter.setFormId("openapi_import");

                showParameter.getOpenStyle().setShowType(ShowType.Modal);
                showParameter.setCloseCallBack(new CloseCallBack(this, IMPORT_API));
                this.getView().showForm(showParameter);
            } else if (CLOUD_UPDATE.equals(operateKey)) {
                // The cloud update page opens in a new tab for the API list entity; its close
                // triggers refreshList.
                ListShowParameter showParameter = new ListShowParameter();
                showParameter.setBillFormId("openapi_apilist");
                showParameter.setFormId("openapi_cloud_update");

                showParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                showParameter.setCaption(ResManager.loadKDString("\u4e91\u66f4\u65b0", "OpenApiListPlugin_14", "bos-open-formplugin", new Object[0]));
                showParameter.setCloseCallBack(new CloseCallBack(this, CLOUD_UPDATE));
                this.getView().showForm(showParameter);
            } else if (KEY_EXPORTPDF.equals(operateKey)) {
                ListSelectedRowCollection selectRows = getSelectRows();
                // A single row is exported straight away under its own name. Zero or several rows
                // both lead to the merge confirmation, which confirmCallBack handles.
                if (selectRows.size() == 1) {
                    try {
                        String name = selectRows.get(0).getName();
                        String filePath = ExportPdfForMetaSchemaAPI.generateSinglePdf((Long) selectRows.get(0).getPrimaryKeyValue());
                        ExportAndDownloadUtil.download(this.getView(), filePath, name + ".pdf", true);
                    } catch (Throwable e) {
                        this.getView().showTipNotification(String.format(ResManager.loadKDString("\u5bfc\u51fapdf\u5f02\u5e38 \uff0c%1$s", "OpenApiListPlugin_6", "bos-open-formplugin", new Object[0]), e.getMessage()));
                    }

                } else {
                    this.getView().showConfirm(ResManager.loadKDString("\u662f\u5426\u5408\u5e76\u5bfc\u51fa\u52fe\u9009\u7684API\u6587\u6863\uff1f", "OpenApiListPlugin_32", "bos-open-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener(KEY_EXPORTPDF));
                }
            } else if (EXPORT_SWAGGER.equals(operateKey)) {
                ListSelectedRowCollection selectRows = getSelectRows();
                if (selectRows.isEmpty()) {
                    this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u8981\u5bfc\u51fa\u7684\u6570\u636e\u3002", "OpenApiListPlugin_5", "bos-form-business", new Object[0]));
                    return;
                }
                String filePath = null;
                List<Long> apiIds = new ArrayList<>();
                // Primary keys are cast to Long, so selected rows are expected to have Long keys.
                selectRows.forEach(row -> apiIds.add((Long) row.getPrimaryKeyValue()));
                try {
                    String name = "openApi_swagger";
                    filePath = exportSwagger(apiIds);
                    // The generated file is offered for download as openApi_swagger.json; a
                    // failure shows an error notification that includes the exception.
                    ExportAndDownloadUtil.download(this.getView(), filePath, name + ".json", true);
                } catch (Exception e) {
                    this.getView().showErrorNotification(
                            String.format(ResManager.loadKDString("\u5bfc\u51faswagger\u5f02\u5e38 \uff0c\u5f02\u5e38\u4fe1\u606f{%s}",
                                    "OpenApiListPlugin_15", "bos-open-formplugin", new Object[0]), e));
                }
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        /* 工具条 */
        if (KEY_AUTHORIZE.equals(evt.getItemKey())) {    // 授权
            //如果为云，则遍历其下的应用，授权分组。如果为应用，则授权该应用下的所有API
            String nodeId = getTreeModel().getCurrentNodeId().toString();
            // Authorization needs a current node whose id contains app_ and none of cus_, ai_ or
            // biz_.
            if (StringUtils.isEmpty(nodeId)) {
                getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u4e2a\u5e94\u7528\u8282\u70b9\u3002", "OpenApiListPlugin_10", "bos-open-formplugin", new Object[0]));
                return;
            }
            if (!nodeId.contains(NODE_APP) || nodeId.contains(NODE_CUS) || nodeId.contains(NODE_AI) || nodeId.contains(NODE_BIZ)) {
                this.getView().showTipNotification(ResManager.loadKDString("\u53ea\u5141\u8bb8\u5bf9\u5e94\u7528\u8fdb\u884c\u64cd\u4f5c\u3002", "OpenApiListPlugin_4", "bos-open-formplugin", new Object[0]));
                return;
            }
            // The node is looked up again in the tree model to get its text and, for a cloud, its
            // children.
            TreeNode node = getTreeModel().getRoot().getTreeNode(nodeId, 2);
            String appName = node.getText();
            List<String> appIds = new ArrayList<>();
            //打开应用授权表单
            BaseShowParameter formShowParameter = new BaseShowParameter();
            formShowParameter.setFormId(FORM_APPAUTHORIZE);
            formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
            formShowParameter.setCustomParam(APPNAME, appName);
            String type = "";
            // For a node id that also contains cloud_, each child's id after its first underscore
            // is an app id and the type is cloud.
            if (nodeId.contains(NODE_CLOUD)) {  //云
                type = TYPE_CLOUD;
                List<TreeNode> apps = node.getChildren();
                for (TreeNode app : apps) {
                    String appId = StringUtils.substringAfter(app.getId(), "_");
                    appIds.add(appId);
                }
            } else if (nodeId.contains(NODE_APP)) {
                type = TYPE_APP;
                // For an app node, the id after the first underscore is the app id; "app_42" gives
                // "42". An existing authorization record for that app is opened when one is found.
                String appId = StringUtils.substringAfter(nodeId, "_");
                appIds.add(appId);
                // 获取pkId
                Long pkId = getAuthorizePkIdByAppId(appId);
                if (pkId != null) {
                    formShowParameter.setPkId(pkId);
                }
            }
            formShowParameter.setCustomParam("appIds", appIds);
            formShowParameter.setCustomParam("type", type);
            this.getView().showForm(formShowParameter);
        } else if (TBL_NEW.equals(evt.getItemKey())) {   // 新建
            FormShowParameter showParameter = new FormShowParameter();
            showParameter.setFormId(FORM_APIQUIDE);
            showParameter.getOpenStyle().setShowType(ShowType.Modal);
            // The guide receives the current node's app, business object or custom sort ids and
            // filter, plus the group id in the custom dimension.
            Map<String, Object> nodeMap = rebuildNodeToMap();
            showParameter.setCustomParams(nodeMap);
            //如果允许开发插件的Servlet，则构建宽屏，否则进行常规样式
            if (!"false".equals(OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("isallowservletapi", "false"))) {
                StyleCss css = new StyleCss();
                css.setWidth("900");
                showParameter.getOpenStyle().setInlineStyleCss(css);
            }
            this.getView().showForm(showParameter);
        } else if (TBL_REF.equals(evt.getItemKey())) {
            // Refresh rebuilds the tree of the active dimension before reloading the list.
            if (isCloudAppTreeDimension()) {
                refreshList();
            } else {
                refreshListByGroup();
            }
        } else if (KEY_LOG.equals(evt.getItemKey())) {
            ListSelectedRowCollection selectRows = getSelectRows();
            // Exactly one selected row is required; the log list then opens filtered by that API's
            // id.
            if (selectRows == null || selectRows.size() != 1) {
                this.getView().showTipNotification(ResManager.loadKDString("\u8bf7\u9009\u62e9\u4e00\u6761api\u3002", "OpenApiListPlugin_7", "bos-open-formplugin", new Object[0]));
                return;
            }
            Object keyValue = selectRows.get(0).getPrimaryKeyValue();
            List<QFilter> filters = QFilterUtil.builder("apiid", QCP.equals, keyValue.toString())
                    .buildList();
            OpenApiListPlugin.openBillList(this, FORM_LOG, filters, ResManager.loadKDString("API\u8c03\u7528\u65e5\u5fd7", "OpenApiListPlugin_8", "bos-open-formplugin", new Object[0]));
        }
    }

    /**
     * Runs when the cloud picker changes. A cleared picker rebuilds the full app tree, and a
     * chosen cloud rebuilds only that cloud's branch and caches its id; the list then reloads.
     */
    public void afterF7Select(AfterF7SelectEvent arg) {
        BillList billList = getControl(BILL_LIST_STAP);
        TreeView treeView = getView().getControl(TREE_VIEW);
        if (null == this.getModel().getValue(CHCLOUD)) {
            treeApp();
        } else {
            DynamicObject cloud = (DynamicObject) this.getModel().getValue(CHCLOUD);
            treeView.deleteAllNodes();
            cacheCloud(cloud.getString(ID));
            buildTreeByCloud(treeView, cloud.getString(ID));
            getView().getPageCache().put(CHCLOUD, cloud.getString(ID));
        }
        billList.clearSelection();
        billList.refresh();
    }

    public void treeNodeClick(TreeNodeEvent e) {
        // The chosen cloud id is removed from the page cache, so setFilter takes the cloud from
        // the model value from now on.
        getView().getPageCache().remove(CHCLOUD);
        if (null != e.getNodeId() && null != e.getParentNodeId()) {
            // Records the clicked node's parent under the node id; for example, a click on
            // "app_42_biz_7" under "app_42" stores that pair, which refreshList uses to click the
            // parent again.
            getView().getPageCache().put(e.getNodeId().toString(), e.getParentNodeId().toString());
        }

        //清空分组树分级缓存
        getView().getPageCache().remove(CURRENT_GROUP_TREENODE);
        // In the custom dimension, a non-empty clicked node becomes the current group for
        // setFilter; an empty id leaves no group filter.
        if (!isCloudAppTreeDimension()) {
            if (null != e.getNodeId() && !"".equals(e.getNodeId().toString())) {
                getView().getPageCache().put(CURRENT_GROUP_TREENODE, e.getNodeId().toString());
            }
            getTreeModel().getListFilter();
        }
        BillList billList = getControl(BILL_LIST_STAP);
        billList.refresh();
    }

    /**
     * 获取选中行
     *
     * @return
     */
    private ListSelectedRowCollection getSelectRows() {
        BillList billList = this.getView().getControl(BILL_LIST_STAP);
        return billList.getSelectedRows();
    }

    /**
     * The cache name joins the tenant code and this class name, so the stored cloud id is shared
     * by every page of the same tenant, not kept per page.
     */
    private void cacheCloud(String chCloudId) {

        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        cache.put(OPENAPI_CLOUDID, chCloudId);
    }

    /**
     * Reads the cloud id stored by cacheCloud from the same tenant-scoped cache.
     */
    private String getCacheCloud() {
        String tenantCode = RequestContext.get().getTenantCode();
        IAppCache cache = AppCache.get(tenantCode + this.getClass().getName());
        return cache.get(OPENAPI_CLOUDID, String.class);
    }

    /**
     * Rebuilds the tree for the current state before reloading the list. With a chosen cloud and a
     * current node, the cloud tree is rebuilt and the node's recorded parent is clicked, or the
     * node itself when no parent was recorded. Without a cloud, the full app tree is rebuilt only
     * when the current node is allApp.
     */
    private void refreshList() {
        BillList billList = getControl(BILL_LIST_STAP);
        TreeView treeView = getView().getControl(TREE_VIEW);
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();

        if (null != this.getModel().getValue(CHCLOUD) && StringUtils.isNotEmpty(treeNodeId)) {
            DynamicObject cloud = (DynamicObject) this.getModel().getValue(CHCLOUD);
            treeView.deleteAllNodes();
            buildTreeByCloud(treeView, cloud.getString(ID));
            // For example, with current node "app_42_biz_7" recorded under "app_42", the parent
            // "app_42" is focused and clicked.
            if (StringUtils.isNotEmpty(getView().getPageCache().get(treeNodeId))) {
                //如果有父节点，懒加载
                treeView.focusNode(new TreeNode(null, getView().getPageCache().get(treeNodeId), null));
                treeView.treeNodeClick("", getView().getPageCache().get(treeNodeId));
            } else {
                //新建并没有点节点
                treeView.treeNodeClick("", treeNodeId);
                //此处用focusNode展示
                treeView.focusNode(new TreeNode(null, treeNodeId, null));
            }
            // The cloud id is stored again after the clicks because this plugin's treeNodeClick
            // removes that key whenever it runs.
            getView().getPageCache().put(CHCLOUD, cloud.getString(ID));
        } else if (null == this.getModel().getValue(CHCLOUD) && StringUtils.isNotEmpty(treeNodeId) && treeNodeId.equals("allApp")) {
            treeApp();
        }
        billList.clearSelection();
        billList.refresh();
    }

    private void refreshListByGroup() {
        BillList billList = getControl(BILL_LIST_STAP);
        TreeView treeView = getControl(TREE_VIEW);
        // The current node id is read before initCustomGroupTree, which resets the current node to
        // the root, and is then clicked again in the rebuilt tree.
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();
        initCustomGroupTree();
        if (StringUtils.isNotEmpty(treeNodeId)) {
            //新建并没有点节点
            treeView.treeNodeClick("", treeNodeId);
            //此处用focusNode展示
            treeView.focusNode(new TreeNode(null, treeNodeId, null));
        }

        billList.clearSelection();
        billList.refresh();
    }

    /**
     * True unless the page cache holds a listbox flag other than cloudApp.
     */
    private boolean isCloudAppTreeDimension() {
        String listBoxFlag = getView().getPageCache().get(LISTBOXFLAG);
        if (StringUtil.isNotEmpty(listBoxFlag)) {
            return LISTBOXITEM_CLOUDAPP.equals(listBoxFlag);
        }
        return true;
    }

    private Long getAuthorizePkIdByAppId(String appId) {
        String sql = "SELECT FID FROM T_OPEN_APPAUTHORIZE WHERE FBIZAPP = ? ";
        // Returns the FID of the first authorization row for the app, or null when none exists;
        // the app id is passed as a bound parameter.
        return DB.query(DBRoute.basedata, sql, new Object[]{appId}, new ResultSetHandler<Long>() {
            @Override
            public Long handle(ResultSet rs) throws Exception {
                if (rs.next()) {
                    return rs.getLong("fid");
                }
                return null;
            }
        });
    }

    /**
     * 全量 应用树
     */
    private void treeApp() {
        // Builds the app tree for all clouds, makes its root current and pushes it to the client.
        TreeNode rootNode = TreeNodeUtil.buildAppTree(getView());
        getTreeModel().setRoot(rootNode);
        getTreeModel().setCurrentNodeId(rootNode.getId());
        getView().updateView(TREE_VIEW);
    }

    /**
     * 获取树节点
     *
     * @return
     */
    private Map<String, Object> rebuildNodeToMap() {
        // 获取当前选中节点
        String treeNodeId = this.getTreeModel().getCurrentNodeId().toString();

        // 获取 应用Id，业务对象Id，分类Id
        Map<String, Object> nodeMap = new HashMap<>(5);
        String appId = null;
        String bizId = null;
        String cusId = null;

        QFilter qFilter = null;
        // A plain app node such as "app_42" gives appid "42" and a filter on appid.id.
        if (treeNodeId.contains(NODE_APP) && !treeNodeId.contains(NODE_BIZ) && !treeNodeId.contains(NODE_CUS) && !treeNodeId.contains(NODE_AI)) {
            appId = StringUtils.substringAfter(treeNodeId, NODE_APP);
            //构建节点信息
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            qFilter = new QFilter("appid.id", QCP.equals, appId);
            nodeMap.put(FILTER, qFilter);
            
        } else if (treeNodeId.contains(NODE_BIZ)) {
            //构建节点信息
            appId = StringUtils.substringBetween(treeNodeId, NODE_APP, "_biz");
            bizId = StringUtils.substringAfter(treeNodeId, NODE_BIZ);
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            nodeMap.put(BIZID, bizId);
            qFilter = new QFilter("appid.id", QCP.equals, appId).and(new QFilter("bizobject.Id", QCP.equals, bizId));
            nodeMap.put(FILTER, qFilter);
            
        } else if (treeNodeId.contains(NODE_CUS) && !treeNodeId.contains("cus_api1.0")) {
            // "cus_api1.0" is left out because its tail "api1.0" is not a number, and Long.valueOf
            // below would throw.
            appId = StringUtils.substringBetween(treeNodeId, NODE_APP, "_cus");
            // For example, "app_42_cus_9" gives appid "42" and cusid "9", and the custom sort id
            // is compared as the Long 9.
            cusId = StringUtils.substringAfter(treeNodeId, NODE_CUS);
            //构建节点信息
            nodeMap.clear();
            nodeMap.put(APPID, appId);
            nodeMap.put(CUSID, cusId);
            qFilter = new QFilter("appid.id", QCP.equals, appId).and(new QFilter("customsort.Id", QCP.equals, Long.valueOf(cusId)));
            nodeMap.put(FILTER, qFilter);
            
        }

        if (!isCloudAppTreeDimension()) {
            nodeMap.put("groupId", treeNodeId);
        }
        return nodeMap;
    }

    private void buildTreeByCloud(TreeView treeView, String cloudID) {
        // After the cloud tree is set as the model root, the first app that has children gets its
        // first child clicked, so the list shows that node's APIs.
        TreeNode root = TreeNodeUtil.buildTreeByCloud(treeView, cloudID);
        getTreeModel().setRoot(root);
        getTreeModel().setCurrentNodeId(root.getId());
        getView().updateView(TREE_VIEW);
        //默认展开第一个节点下的第一个API
        defaultClickFirstNode(root.getChildren());
    }

    /**
     * 默认展开第一个节点下的第一个API
     *
     * @param nodes
     */
    private void defaultClickFirstNode(List<TreeNode> nodes) {
        // Searches the top-level nodes in order and stops at the first one with children. For
        // example, with [appA (no children), appB (biz1, biz2)], appB is expanded and biz1 is
        // focused and clicked.
        if (CollectionUtils.isEmpty(nodes)) {
            return;
        }
        for (TreeNode node : nodes) {
            List<TreeNode> childNodes = node.getChildren();
            if (CollectionUtils.isEmpty(childNodes)) {
                continue;
            }
            TreeNode showApiInfoNode = childNodes.get(0);
            TreeView treeView = getView().getControl(TREE_VIEW);
            treeView.addTreeNodeClickListener(this);
            treeView.showNode(showApiInfoNode.getParentid());
            treeView.focusNode(showApiInfoNode);
            treeView.treeNodeClick(showApiInfoNode.getParentid(), showApiInfoNode.getId());
            break;
        }
    }

    /**
     * Opens a generic BOS_LIST form in a new tab, listing the given entity with the given filters
     * and caption; also used outside this plugin.
     */
    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption) {
        ListShowParameter param = getListShowParameter(entity, filters);
        param.setCaption(caption);
        form.getView().showForm(param);
    }

    /**
     * The filters go into the list filter parameter, so they restrict the opened list.
     */
    private static ListShowParameter getListShowParameter(String entity, List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId("BOS_LIST");
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }

    /**
     * 获取当前视图选中的应用名称
     *
     * @return
     */
    private String getCurAppName() {
        // Takes the app name from the focused node in the tree state, not from the model's current
        // node. It returns an empty string when nothing is focused or the focused id is empty.
        TreeView treeView = getControl(TREE_VIEW);
        Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
        String appName = "";
        // A focused node without a parent id (a cloud tree's app) or under the allApp root is an
        // app, so its own text is the name. Otherwise the text of its direct parent is used.
        if (!CollectionUtil.isEmpty(focusNode) && !StringUtil.isEmpty((String) focusNode.get("id"))) {
            // parentid 为空则为app层级
            if (StringUtil.isEmpty((String) focusNode.get("parentid")) || "allApp".equals(focusNode.get("parentid"))) {
                appName = (String) focusNode.get("text");
            } else {
                TreeNode root = getTreeModel().getRoot();
                // For example, a focused "app_42_biz_7" with parent "app_42" yields the text of
                // the "app_42" node.
                TreeNode node = TreeNodeUtil.getTreeNodeById(root, (String) focusNode.get("parentid"));
                appName = node.getText();
            }
        }
        return appName;
    }

    /**
     * @param ids apiids
     * @return
     */
    private String exportSwagger(List<Long> ids) {
        // The file is written to the working directory as "<millis>_<uuid>.txt", one per export,
        // and later downloaded as openApi_swagger.json.
        String filePath = "." + File.separator + System.currentTimeMillis() + "_" + UUID.randomUUID() + ".txt";
        File file = new File(filePath);
        // Opening the FileWriter already creates the file, so the exists check passes once the
        // writer is open. Try-with-resources closes and flushes both writers before the path is
        // returned for download.
        try (FileWriter fileWriter = new FileWriter(file); BufferedWriter bufferedWriter = new BufferedWriter(fileWriter)) {
            if (file.exists() || file.createNewFile()) {
                String swaggerJson = SwaggerUtil.genSwaggerJson(ids);
                bufferedWriter.write(swaggerJson);
            } else {
                throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while creating the file");
            }
        } catch (IOException e) {
            // An IOException is logged and thrown on, so the caller shows the error and offers no
            // file.
            log.error("export swagger error", e);
            throw new OpenApiException(ApiErrorCode.Data_Invalid, "An error occurred while writing the file", e);
        }
        return filePath;
    }

    /**
     * Opens a single-select lookup of custom groups in a 960 by 580 modal. The lookup list form
     * comes from the group entity's list configuration, and the choice is returned under
     * BATCH_GROUP.
     */
    private void createShowGroupF7Form() {
        ListShowParameter para = new ListShowParameter();
        para.setLookUp(true);
        para.setBillFormId("open_customgroup");
        para.getOpenStyle().setShowType(ShowType.Modal);

        StyleCss css = new StyleCss();
        css.setWidth("960px");
        css.setHeight("580px");
        para.getOpenStyle().setInlineStyleCss(css);

        FormConfig formConfig = FormMetadataCache.getListFormConfig("open_customgroup");
        para.setFormId(formConfig.getF7ListFormId());
        para.setF7Style(0);
        para.setMultiSelect(false);
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setCaption(ResManager.loadKDString("\u6279\u91cf\u5206\u7ec4", "OpenApiListPlugin_28", "bos-open-formplugin", new Object[0]));

        para.setCloseCallBack(new CloseCallBack(this, BATCH_GROUP));
        this.getView().showForm(para);
    }

    /**
     * 更新分组
     *
     * @param billList
     * @param result
     */
    private void updateGroup(BillList billList, Object result) {
        // Assigns the group chosen in the picker to every API row currently selected in this list,
        // stamping the modify time and the current user. Nothing changes, and no message appears,
        // when the picker returned no row, the group fails to load, or no selected API loads.
        if (result instanceof ListSelectedRowCollection) {
            try {
                ListSelectedRowCollection listSelectedRowCollection = (ListSelectedRowCollection) result;
                if (!listSelectedRowCollection.isEmpty()) {
                    DynamicObject group = BusinessDataServiceHelper.loadSingle(listSelectedRowCollection.get(0).getPrimaryKeyValue(), "open_customgroup");
                    ListSelectedRowCollection selectedApiRows = this.getSelectedRows();
                    Object[] apiIds = selectedApiRows.getPrimaryKeyValues();
                    // API更新时间和修改人应该更新，此处为更新变更记录
                    DynamicObject[] apis = BusinessDataServiceHelper.load(FORM_APISERVICE, "group,modifytime,modifier", new QFilter[]{new QFilter("id", "in", apiIds)});
                    if (group != null && CollectionUtil.isNotEmpty(apis)) {
                        for (DynamicObject api : apis) {
                            api.set("group", group);
                            api.set("modifytime", new Date());
                            api.set("modifier", RequestContext.get().getCurrUserId());
                        }
                        // The update is saved in one call, followed by a success notification, a
                        // list reload and a cleared selection.
                        SaveServiceHelper.update(apis);
                        getView().showSuccessNotification(ResManager.loadKDString("\u6279\u91cf\u5206\u7ec4\u6210\u529f\u3002", "OpenApiListPlugin_29", "bos-open-formplugin", new Object[0]), 2000);
                        billList.refresh();
                        billList.clearSelection();
                    }

                }
            } catch (Exception e) {
                // Any exception during the group change is shown to the user through FormOpener
                // rather than thrown on.
                FormOpener.showErrorMessage(getView(), e);
            }
        }
    }

}
