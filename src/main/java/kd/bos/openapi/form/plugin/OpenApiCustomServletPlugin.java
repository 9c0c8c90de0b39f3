/*
 * Drives the editing form for a custom Servlet-style web API definition, from new or copied record
 * through save, enable or disable, preview and test. New and copied records get the current
 * developer's ISV id and a "/v2/..." URL prefix. Field edits are validated in propertyChanged, and
 * saving is checked in beforeDoOperation against that same prefix. After a successful save,
 * publish or forbid, afterDoOperation clears the ACL model cached under the record's URL. The page
 * cache key "isSaveIgnoreIsvId" is written on every property change and read at save time to
 * decide whether the ISV ownership check runs.
 */
package kd.bos.openapi.form.plugin;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.base.BaseShowParameter;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDException;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.ComboItem;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.openapi.base.acl.ApilAclManager;
import kd.bos.openapi.base.custom.CustomApiUtil;
import kd.bos.openapi.common.constant.ApiServiceType;
import kd.bos.openapi.common.constant.ApiStatus;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.JsonUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.ApiPluginUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.openapi.form.util.OpenApiTestUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.ISVServiceHelper;

/**
 *@description 自定义Servlet Web接口的表单插件
 */
public class OpenApiCustomServletPlugin extends AbstractBasePlugIn {
    /**
     * 请求参数TAB页
     */
    private static final String BODYTAB = "bodytab";
    /**
     * 查询过滤参数Tab页
     */
    private static final String QUERY_FILTER_TAB = "queryfiltertab";
    /**
     * 排序Tab页
     */
    private static final String ORDER_BY_TAB = "orderbytab";
    /**
     * 保存参数TAB页
     */
    private static final String SAVE_PARAM_TAB = "saveparamtab";
    /**
     * 请求地址
     */
    private static final String KEY_URLFORMAT = "urlformat";
    /**
     * 插件
     */
    private static final String KEY_PLUGIN = "plugin";
    /**
     * WebService面板
     */
    private static final String WEBSERVICE_LAB = "flexpanelap2";
    /**
     * 操作
     */
    private static final String KEY_OPERATION = "operation";
    /**
     * 业务对象
     */
    private static final String KEY_BIZOBJECT = "bizobject";
    /**
     * 允许匿名访问
     */
    private static final String KEY_ALLOWGUEST = "allowguest";
    /**
     * Model field for "only third-party apps may call"; propertyChanged matches this name
     * case-insensitively to refresh the authorization controls.
     */
    private static final String KEY_IS_ONLY_THIRDAPP_AUTH = "isonlythirdappauth";
    /**
     * 自定义方法
     */
    private static final String KEY_CUSTOMMETHOD = "custommethod";
    private static final String KEY_CUSTOM_SORT = "customsort";
    private static final String KEY_NUMBER = "number";
    private static final String KEY_ISDYOBJRESULT = "isdyobjresult";

    /**
     * API服务类型
     */
    private static final String KEY_APISERVICETYPE = "apiservicetype";
    private static final String KEY_APPID = "appid";
    private static final String KEY_BIZID = "bizid";
    /**
     * 自定义Header类型
     */
    private static final String KEY_HEADER_CONTENT_TYPE = "contenttype";
    /**
     * 自定义header参数分录
     */
    private static final String KEY_HEADER_ENTRY = "headerentryentity";
    /**
     * 保存参数分录
     */
    private static final String KEY_SAVE_PARAM_ENTRY = "saveparamentryentity";

    /**
     * 资源所属项目
     */
    private static final String BOS_FORM_BUSINESS = "bos-form-business";
    /**
     * 查询
     */
    private static final String QUERY = "query";

    /**
     * Http请求方式
     */
    private static final String HTTPMETHOD = "httpmethod";
    /**
     * 删除操作
     */
    private static final String DELETE_OPERATION = "delete";
    /**
     * Operation key compared in both beforeDoOperation (pre-save checks) and afterDoOperation
     * (post-save cleanup).
     */
    private static final String SAVE = "save";
    /**
     * 请求参数分录
     */
    public static final String BODYENTRYENTITY = "bodyentryentity";
    /**
     * tabap
     */
    public static final String TABAP = "tabap";
    /**
     * tabap
     */
    public static final String TABAP1 = "tabap1";
    /**
     * 是否ksql
     */
    public static final String ISKSQL = "isksql";
    /**
     * 过滤条件分录
     */
    public static final String FILTER_ENTITY = "filter_entity";
    /**
     * 业务对象
     */
    public static final String BIZOBJECT = "bizobject";
    /**
     * 实体标识
     */
    public static final String ENTITY_ID = "entityId";
    /**
     * 实体字段名
     */
    public static final String OPENAPI_ENTITY_PROPERTY = "openapi_entity_property";
    /**
     * 保存参数
     */
    public static final String OPENAPI_SYS_SAVEPARAM = "openapi_sys_saveparam";
    /**
     * API查询过滤值
     */
    public static final String OPENAPI_FILTER_VALUE = "openapi_filter_value";

    private static final String IS_BATCH = "$isBatch";
    private static final String PARAM_TYPE = "$type";
    private static final String PARAM_DATA = "$data";

    /**
     * 从对象获取属性
     */
    public static final String GET_PROP_FROM_OBJ = "getPropFromObj";
    /**
     * 编码
     */
    private static final String NUMBER = "number";
    /**
     * 完整编码
     */
    private static final String FULL_NUMBER = "full_number";
    /**
     * 名称
     */
    public static final String NAME = "name";
    /**
     * 是否必填
     */
    public static final String REQUIRED = "required";
    /**
     * 参数类型
     */
    private static final String DATA_TYPE = "data_type";
    /**
     * 添加表单对象数据结构
     */
    public static final String API_ADDFORMOBJ = "api_addformobj";
    /**
     * API 父节点ID
     */
    public static final String PID = "pid";
    /**
     * API ID
     */
    public static final String ID = "id";
    /**
     * API 父节点参数类型
     */
    public static final String PARENT_DATA_TYPE = "parent_data_type";
    /**
     * 多语
     */
    public static final String ML_STRING = "ml_string";
    /**
     * 请求数据预览
     */
    public static final String BODYPREVIEW = "bodypreview";
    /**
     * 添加返回数据结构
     */
    public static final String ADDRESPFROMOBJ = "addrespfromobj";
    /**
     * 返回参数分录
     */
    public static final String RESPENTRYENTITY = "respentryentity";
    /**
     * 添加保存参数
     */
    public static final String ADDSAVEPARAM = "addsaveparam";
    /**
     * 删除请求数据结构
     */
    public static final String DELETEBODYENTRY = "delbodyentry";
    /**
     * 返回数据预览
     */
    public static final String RESPPREVIEW = "resppreview";
    /**
     * 过滤字段
     */
    public static final String FILTER_COLUMN = "filter_column";
    /**
     * 添加查询过滤
     */
    public static final String ADDQUERYFILTER = "addqueryfilter";
    /**
     * api行
     */
    public static final String S_ROW = "$row";
    /**
     * 过滤标签
     */
    public static final String FILTER_LABEL = "filter_label";
    /**
     * 过滤类型
     */
    public static final String FILTER_TYPE = "filter_type";
    /**
     * 过滤比较
     */
    public static final String FILTER_COMPARE = "filter_compare";
    /**
     * 过滤值
     */
    public static final String FILTER_VALUE = "filter_value";
    /**
     * 过滤常量
     */
    public static final String FILTER_CONSTANT = "filter_constant";
    /**
     * API参数名
     */
    public static final String PARAMNAME = "paramname";
    /**
     * 层级
     */
    public static final String BODY_LEVEL = "body_level";
    /**
     * RESP 参数名
     */
    public static final String RESPPARAMNAME = "respparamname";
    /**
     * 层级
     */
    public static final String RESP_LEVEL = "resp_level";
    /**
     * header名称
     */
    private static final String HEADERNAME = "headername";

    private static final String HIDE_INPUT_SELECT_PARAM = "selectparam";

    private static final String HIDE_INPUT_FILTER_PARAM = "filterparam";

    private static final String KSQL_FILTER = "ksqlfilter";

    /**
     * 请求参数对象属性名
     */
    public static final String OBJPROPNAME = "objpropname";
    /**
     * 请求参数是否自定义
     */
    public static final String IS_BODY_CUSTOM = "is_body_custom";
    /**
     * 返回参数对象属性名
     */
    public static final String RESPOBJPROPNAME = "respobjpropname";
    /**
     * 返回参数是否自定义
     */
    public static final String IS_RESP_CUSTOM = "is_resp_custom";

    /**
     * 参数类型，用于新增参数
     */
    public static final String PARAMTYPE = "paramtype";
    /**
     * 返回参数类型，用于新增参数
     */
    public static final String RESPPARAMTYPE = "respparamtype";
    /**
     * 追加分录行
     */
    public static final String APPENDENTRYROWS = "appendentryrows";
    /**
     * 初始排序
     */
    public static final String ORDER_BY = "orderBy";
    /**
     * 排序字段
     */
    public static final String ORDER_FIELD = "order_field";
    /**
     * 排序分录
     */
    public static final String ORDERBY_ENTRY = "orderby_entry";
    /**
     * 倒序
     */
    public static final String ORDER_DESC = "order_desc";
    /**
     * 排序方式
     */
    public static final String ORDER_MODE = "order_mode";
    /**
     * 隐藏排序标记
     */
    public static final String ORDER_BY_HIDE = "order_by_hide";
    /**
     * 示例数据
     */
    public static final String EXAMPLE = "example";
    /**
     * Response-side counterpart of EXAMPLE: propertyChanged validates both against their row's
     * type and refills both when that type changes.
     */
    public static final String RESPEXAMPLE = "respexample";
    public static final String BODYPARAMDES = "bodyparamdes";
    public static final String RESPDES = "respdes";
    public static final String MUST = "must";
    public static final String RESPPARAMMUST = "respparammust";
    private static final Integer MAP_SIZE_5 = 5;
    /**
     * Regular expression matching a square-bracketed run of at least one character, such as
     * "[abc]"; "[]" does not match.
     */
    private static final String PLUGIN_MATCH = "\\[.+\\]";

    /**
     * Entity field holding the API status code; beforeItemClick compares it with the code of
     * ApiStatus.DISABLE to block testing.
     */
    private static final String STATUS = "status";

    private static final String SAVAPARAMENTITY = "savaparamentity";
    private static final String SAVEPARAMKEY = "saveparamkey";
    private static final String SAVEPARAMVALUE = "saveparamvalue";
    private static final String SAVEPARAMTYPE = "saveparamtype";
    private static final String SAVEPARAMREMARK = "saveparamremark";
    private static final String ADDSYSSAVEPARAM = "addsyssaveparam";

    /**
     * Ordered path segments; joined in order they give "/v2/{appId}/{formId}/{servicename}", the
     * empty second segment adding nothing.
     */
    private static final String[] urlformatArr = new String[]{"/v2", "", "/{appId}", "/{formId}", "/{servicename}"};

    /**
     * Model field passed, under this same key, to the API test form by openTestApiForm.
     */
    public static final String INPUTPARAM = "wsinputparam";
    public static final String OUTPUTPARAM = "wsoutputparam";

    /**
     * Registers click listeners on the inbound and outbound digest-template controls, so that
     * click() receives their events.
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("indigesttemplate", "outdigesttemplate");
    }

    /**
     * New-record setup: builds the header entries, shows the body or query tab to match the HTTP
     * method, stamps the platform version and ISV id, and seeds the URL prefix.
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        ApiPluginUtil.buildHeader(this.getModel());
        ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        this.getModel().setValue("cosmicver", ApiPluginUtil.getCosmicVer());
        ApiPluginUtil.isVisiableAnonymous(this.getView());
        this.getView().getPageCache().put("isNew", "true");
        // The prefix depends on the developer: "kingdee" gets "/v2/", any other id such as "abc"
        // gets "/v2/abc/". saveApiOperation later requires the URL to start with this same prefix.
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);
        String urlStr = "";
        if ("kingdee".equals(isvId)) {
            urlStr = "/";
        } else {
            urlStr = "/".concat(isvId + "/");
        }

        this.getModel().setValue("urlformat", "/v2".concat(urlStr));
        this.getView().getPageCache().put("isNew", "true");
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        Map<String, Object> customParams = formShowParameter.getCustomParams();
        // Preselects a group only when the caller passed a non-empty "groupId" that is not
        // "customgroup-sys". That value is looked up as the number of an open_customgroup record.
        if (customParams.size() > 0 && customParams.get("groupId") != null) {
            String groupId = customParams.get("groupId").toString();
            if (!"customgroup-sys".equals(groupId) && StringUtil.isNotEmpty(groupId)) {
                DynamicObject group = BusinessDataServiceHelper.loadSingle("open_customgroup",
                        new QFilter[]{new QFilter("number", "=", groupId)});
                this.getModel().setValue("group", group);
            }

        }
    }

    /**
     * Replaces the window caption with the localized "custom ServletAPI" title before the form
     * opens.
     */
    @Override
    public void preOpenForm(PreOpenFormEventArgs e) {
        super.preOpenForm(e);
        BaseShowParameter showParameter = (BaseShowParameter) e.getFormShowParameter();
        showParameter.setCaption(ResManager.loadKDString("自定义ServletAPI", "OpenApiCustomServletPlugin_1", "bos-open-formplugin"));
    }

    /**
     * Runs for both new and loaded records once data is bound.
     */
    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // The test button is hidden when the JVM system property env.type equals "prod".
        if ("prod".equals(System.getProperty("env.type"))) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"testapi"});
        }
        // Fills the response-type combo with every service data type; null means nothing is
        // excluded.
        this.initParamType("respparamtype", null);
        try {
            // A failure while building the full URL is shown as a notification, not rethrown, so
            // data binding still completes.
            ApiPluginUtil.setFullUrlformat(this.getModel());
        } catch (Exception exception) {
            this.getView().showErrorNotification(exception.getMessage());
        }
    }

    /**
     * Routes each changed field to its validation or visibility update. First, though, it
     * maintains the "isSaveIgnoreIsvId" page-cache flag.
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        // The flag is written as "true" only while it is not already "false". Once any property
        // that isSaveIgnoreIsvId rejects has changed, the flag stays "false" for the rest of the
        // page's life. beforeDoOperation skips the ISV ownership check only when the flag reads
        // "true", so it never skips the check before any change has been made.
        if (ApiPluginUtil.isSaveIgnoreIsvId(propName)) {
            if (!"false".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                this.getView().getPageCache().put("isSaveIgnoreIsvId", "true");
            }

        } else {
            this.getView().getPageCache().put("isSaveIgnoreIsvId", "false");
        }
        if ("urlformat".equals(propName)) {
            Object urlObj = this.getModel().getValue("urlformat");
            String url = urlObj != null ? (String) urlObj : "";
            // An empty URL is not validated. The call passes null for the operation args because
            // no save is in progress.
            if (!"".equals(url)) {
                ApiPluginUtil.validateNumberAndUrlFormat(null, this);
            }
        } else if ("httpmethod".equals(propName)) {
            ApiPluginUtil.bodyOrQueryTabVisible(this.getView());
        } else if (EXAMPLE.equals(propName) || RESPEXAMPLE.equals(propName)) {
            // Only the first change in the set is examined. An empty example is accepted without
            // checking.
            ChangeData changeData = e.getChangeSet()[0];
            String newValue = DataUtil.s(changeData.getNewValue());
            if (kd.bos.util.StringUtils.isEmpty(newValue)) {
                return;
            }
            // Each example column is checked against the type column on the same row: EXAMPLE
            // against PARAMTYPE, RESPEXAMPLE against RESPPARAMTYPE.
            String dataTypeName = (EXAMPLE.equals(propName)) ? OpenApiCustomServletPlugin.PARAMTYPE : OpenApiCustomServletPlugin.RESPPARAMTYPE;
            String dataType = changeData.getDataEntity().getString(dataTypeName);
            if (StringUtils.isNotEmpty(dataType)) {
                DataType type = DataType.getByType(dataType);
                try {
                    ApiPluginUtil.validatorMutiLang(changeData, propName, type);
                } catch (Exception exception) {
                    // On a validation failure the cell at the changed row is cleared, and the tip
                    // shows the type's default value as JSON to illustrate the expected format.
                    String defaultValueJson = JSON.toJSONString(type.defaultValue(), SerializerFeature.WriteDateUseDateFormat);
                    getModel().setValue(propName, null, changeData.getRowIndex());
                    getView().showTipNotification(String.format(
                            ResManager.loadKDString("示例数据格式错误, 正确格式为: %1$s", "OpenApiFormPlugin_39", "bos-open-formplugin"),
                            defaultValueJson));
                }
            }
        } else if ("isonlythirdappauth".equalsIgnoreCase(propName)) {
            //根据是否仅第三方访问Api来设置是否授权控制可见
            ApiPluginUtil.visitButtonControl(this.getModel(), this.getView());
        } else if (OpenApiCustomServletPlugin.PARAMTYPE.equals(propName) ||
                OpenApiCustomServletPlugin.RESPPARAMTYPE.equals(propName)) {
            // Changing a parameter type replaces the matching example with that type's default
            // value serialized to JSON. An empty type leaves the example as it is.
            ChangeData changeData = e.getChangeSet()[0];
            String type = DataUtil.s(changeData.getNewValue());
            if (StringUtils.isNotEmpty(type)) {
                this.getModel().setValue(PARAMTYPE.equals(propName) ? EXAMPLE : RESPEXAMPLE,
                        setDefaultValue(type, null));
            }
        } else if ("allowguest".equals(propName)) {
            ApiPluginUtil.allowguestControl(this.getModel(), this.getView());
        } else if ("cosmicver".equals(propName)) {
            try {
                // A version mismatch is reported as an error notification; the entered value is
                // not reverted.
                ApiPluginUtil.matchCosmicVer(DataUtil.s(e.getChangeSet()[0].getNewValue()), getView());
            } catch (Exception ex) {
                this.getView().showErrorNotification(ex.getMessage());
            }
        } else if ("headername".equals(propName)) {
            String headerName = DataUtil.s(e.getChangeSet()[0].getNewValue());
            ApiPluginUtil.dealHeaderWhenChanged(this.getModel(), this.getView(), headerName);
        } else if ("headerdefaultvalue".equals(propName)) {
            ApiPluginUtil.validatorHeaders(this.getModel(), this.getView());
        }
    }

    /**
     * Returns obj unchanged when it is non-null; otherwise returns the JSON form of the default
     * value for dataType. Both calls in this class pass null, so they always get the JSON default.
     */
    private Object setDefaultValue(String dataType, Object obj) {
        if (obj != null) {
            return obj;
        }
        return OpenJsonUtil.toJson(DataType.getDefaultValue(dataType));
    }

    /**
     * Existing-record setup: number and appid are locked because they identify a saved API,
     * headers are preset, the request tab is opened first, and the forbid button is hidden.
     */
    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.getView().setEnable(Boolean.FALSE, new String[]{"number", "appid"});
        ApiPluginUtil.preSetHeader(this.getModel());
        Tab tabap = this.getView().getControl("tabap");
        tabap.activeTab(OpenApiCustomServletPlugin.BODYTAB);
        //控制授权控件的显示隐藏
        ApiPluginUtil.visitButtonControl(this.getModel(), this.getView());
        this.getView().setVisible(Boolean.FALSE, new String[]{"forbidden"});
        ApiPluginUtil.isVisiableAnonymous(this.getView());
    }

    /**
     * Any exception raised here cancels the operation. A KDException shows only its message, while
     * other exceptions go to the full error dialog.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        try {
            if (args.getSource() instanceof AbstractOperate) {
                AbstractOperate operate = (AbstractOperate) args.getSource();
                String operateKey = operate.getOperateKey();
                // Save runs three steps in order: the ISV ownership check (unless the page-cache
                // flag is "true"), the URL prefix and number check, and the platform version
                // match.
                if (OpenApiCustomServletPlugin.SAVE.equals(operateKey)) {
                    if (!"true".equals(this.getView().getPageCache().get("isSaveIgnoreIsvId"))) {
                        ApiPluginUtil.checkIsKingdee(getModel());
                    }
                    saveApiOperation(args);
                    // A null platform version is matched as an empty string.
                    String ver = null == this.getModel().getValue("cosmicver") ? "" : this.getModel().getValue("cosmicver").toString();
                    ApiPluginUtil.matchCosmicVer(ver, getView());
                } else if ("close".equals(operateKey)) {
                    // Clearing the changed flag lets the close operation proceed without the model
                    // reporting unsaved edits.
                    this.getModel().setDataChanged(false);
                }
            }
        } catch (KDException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            args.setCancel(true);
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Post-operation handling. It opens previews, tells the parent list whether to refresh, clears
     * the URL's cached ACL model after a save, forbid or publish succeeds, and chains forbid to
     * "disable" and publish to "enable".
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);

        String opKey = args.getOperateKey();
        try {
            if (OpenApiCustomServletPlugin.BODYPREVIEW.equals(opKey)) {
                this.paramPreview(ResManager.loadKDString("请求参数", "OpenApiFormPlugin_1",
                        "bos-open-formplugin"), OpenApiCustomServletPlugin.BODYENTRYENTITY);

            } else if (OpenApiCustomServletPlugin.RESPPREVIEW.equals(opKey)) {
                this.paramPreview(ResManager.loadKDString("返回参数", "OpenApiFormPlugin_2",
                        "bos-open-formplugin"), OpenApiCustomServletPlugin.RESPENTRYENTITY);
            } else if ("close".equals(opKey)) {
                // A primary key of "0" means the record was never saved, so the parent gets
                // "norefresh".
                if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                    this.getView().returnDataToParent("norefresh");
                }
            } else if (SAVE.equals(opKey) && args.getOperationResult().isSuccess()) {
                String url = (String) this.getModel().getValue("urlformat");
                // The ACL model held under this URL is removed so it is not served from the
                // pre-save definition. The operation field is then locked.
                ApilAclManager.removeApiAclModel(url);
                this.getView().setEnable(Boolean.FALSE, new String[]{KEY_OPERATION});
                ApiPluginUtil.setFullUrlformat(this.getModel());
            } else if ("forbidden".equals(opKey) && args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("disable");
                String url = (String) this.getModel().getValue("urlformat");
                ApilAclManager.removeApiAclModel(url);
            } else if ("publish".equals(opKey) && args.getOperationResult().isSuccess()) {
                this.getView().invokeOperation("enable");
                String url = (String) this.getModel().getValue("urlformat");
                ApilAclManager.removeApiAclModel(url);
            } else if ("disable".equals(opKey) || ("enable".equals(opKey) && args.getOperationResult().isSuccess())) {
                args.getOperationResult().setShowMessage(false);
            }
        } catch (KDException e) {
            this.getView().showErrorNotification(e.getMessage());
        } catch (Exception e) {
            FormOpener.showErrorMessage(this.getView(), e);
        }
    }

    /**
     * Sets the tree depth of a newly added body or response row. Other entries are ignored, and
     * only the first row of the event is handled.
     */
    @Override
    public void afterAddRow(AfterAddRowEventArgs e) {
        super.afterAddRow(e);
        String entryName = e.getEntryProp().getName();
        if (entryName.equals(OpenApiCustomServletPlugin.BODYENTRYENTITY) || entryName
                .equals(OpenApiCustomServletPlugin.RESPENTRYENTITY)) {
            DynamicObject newRow = getModel().getEntryRowEntity(entryName, e.getRowDataEntities()[0].getRowIndex());
            DynamicObjectCollection entryRows = this.getModel().getEntryEntity(entryName);
            int level = 1;
            // Scans the entry for the row whose primary key equals the new row's PID. For example,
            // a parent with body_level 2 gives the child level 3. With no matching parent the
            // level stays 1, marking a top-level row.
            for (DynamicObject row : entryRows) {
                if (row.getPkValue().equals(newRow.get(PID))) {
                    level = entryName.equals(OpenApiCustomServletPlugin.BODYENTRYENTITY) ? (row.getInt(BODY_LEVEL) + 1) : (row.getInt(RESP_LEVEL) + 1);
                    break;
                }
            }

            this.getModel().setValue(
                    entryName.equals(OpenApiCustomServletPlugin.BODYENTRYENTITY) ? OpenApiCustomServletPlugin.BODY_LEVEL : OpenApiCustomServletPlugin.RESP_LEVEL,
                    level, e.getRowDataEntities()[0].getRowIndex());
        }
    }

    /**
     * Save first goes through a confirmation. The test button requires a saved, enabled API.
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        String key = evt.getItemKey();
        if ("bar_save".equals(key)) {
            ApiPluginUtil.confirmBeforeSave(getView(), evt);
        } else if ("testapi".equals(key)) {
            // An unsaved record has a primary key of 0 or less here.
            Long pk = (Long) this.getModel().getDataEntity().getPkValue();
            if (pk <= 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请先保存API。",
                        "OpenApiFormPlugin_48", "bos-open-formplugin"));
                evt.setCancel(true);
            }
            // Each check only sets the cancel flag and shows a tip; neither returns. Execution
            // therefore reaches createTest3rdApp, which receives the same event.
            String status = this.getModel().getDataEntity().getString(STATUS);
            if (ApiStatus.DISABLE.getCode().equals(status)) {
                this.getView().showTipNotification(ResManager.loadKDString("禁用状态无法测试。",
                        "OpenApiFormPlugin_49", "bos-open-formplugin"));
                evt.setCancel(true);
            }
            ApiPluginUtil.createTest3rdApp(evt, this);
        }
    }

    /**
     * "apitest" answered Yes creates the unit-test application before opening the test form.
     * "update_api" answered Yes re-invokes save with a fresh option set.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        if (evt.getCallBackId().equals("apitest")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                OpenApiTestUtil util = new OpenApiTestUtil();
                util.createUnittestApp();
                this.openTestApiForm();
            }
        } else if (evt.getCallBackId().equals("update_api")) {
            if (evt.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation("save", OperateOption.create());
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        // The test button opens the test form here directly. beforeItemClick has already applied
        // the saved and enabled checks.
        if (evt.getItemKey().equals("testapi")) {
            this.openTestApiForm();
        } else if (evt.getItemKey().equals("callbackurl")) {
            ApiPluginUtil.callbackUrl(this);
        }
    }

    /**
     * Only when opened from the "openapi_apilist_tmp" list does this return "refresh" for saved
     * records or "norefresh" for unsaved ones (primary key "0"). With no parent view the form id
     * stays empty and nothing is returned.
     */
    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        String parentFormId = "";
        if (null != getView().getParentView()) {
            parentFormId = getView().getParentView().getFormShowParameter()
                    .getFormId();
        }
        if (parentFormId.equals("openapi_apilist_tmp")) {
            if ("0".equals(this.getModel().getDataEntity().getPkValue().toString())) {
                this.getView().returnDataToParent("norefresh");
            } else {
                this.getView().returnDataToParent("refresh");
            }
        }
        // The data-change check is disabled for every close, so no unsaved-changes prompt appears.
        e.setCheckDataChange(false);
    }

    /**
     * 打开页面调用API测试页面
     */
    private void openTestApiForm() {
        // Collects what the test form needs: request parameters as JSON built from the body entry
        // tree, a GET flag (HTTP method value "0"), the URL, the custom service type, the input
        // and output parameters, and the namespace.
        String httpMethod = (String) this.getModel().getValue("httpmethod");
        String inputParam = (String) this.getModel().getValue(OpenApiCustomServletPlugin.INPUTPARAM);
        String outputParam = (String) this.getModel().getValue(OpenApiCustomServletPlugin.OUTPUTPARAM);
        String nameSpace = (String) this.getModel().getValue("namespace");
        String jsonStr = null;

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(OpenApiCustomServletPlugin.BODYENTRYENTITY);
        Object resultObj = CustomApiUtil.getCustomParams(OpenApiCustomServletPlugin.BODYENTRYENTITY, dynamicObjects);
        jsonStr = OpenJsonUtil.toJson(resultObj);

        Map<String, Object> param = new HashMap<>(6);
        param.put("preData", jsonStr);
        param.put("isGetMethod", "0".equals(httpMethod) ? Boolean.TRUE : Boolean.FALSE);
        param.put("preUrl", getModel().getValue("urlformat"));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        param.put(OpenApiCustomServletPlugin.INPUTPARAM, inputParam);
        param.put(OpenApiCustomServletPlugin.OUTPUTPARAM, outputParam);
        param.put("namespace", nameSpace);
        FormOpener.showApiTestForm(this, ResManager.loadKDString("API测试", "OpenApiScriptApiFormPlugin_20", "bos-open-formplugin"), param, null);
    }

    /**
     * Opens the structure preview for one entry. The entry tree is turned into a formatted JSON
     * string by JsonUtil.format.
     */
    private void paramPreview(String title, String entryKey) {
        String httpMethod = (String) this.getModel().getValue("httpmethod");
        Map<String, Object> param = new HashMap<String, Object>(8);

        DynamicObjectCollection dynamicObjects = this.getModel().getEntryEntity(entryKey);
        String jsonStr = null;
        Object resultObj = CustomApiUtil.getCustomParams(entryKey, dynamicObjects);
        jsonStr = JsonUtil.format(resultObj);

        param.put("preData", jsonStr);
        Boolean isGetMethod = false;
        // The GET flag is set only for the request preview under method "0", since GET sends no
        // body. The response preview always gets false.
        if ("0".equals(httpMethod) && entryKey.equalsIgnoreCase(OpenApiCustomServletPlugin.BODYENTRYENTITY)) {
            isGetMethod = Boolean.TRUE;
        } else {
            isGetMethod = Boolean.FALSE;
        }
        param.put("isGetMethod", isGetMethod);
        param.put("preUrl", getModel().getValue("urlformat"));
        param.put("apiServiceType", ApiServiceType.CUSTOM.getOperation());
        // The preview form receives the entry key so it can tell a request preview from a response
        // preview.
        param.put("previewType", entryKey);

        FormOpener.showForm(this, "openapi_struct_preview", ResManager.loadKDString("数据预览", "OpenApiScriptApiFormPlugin_19", "bos-open-formplugin"), param, null);
    }

    /**
     * 检查API表单的保存.
     *
     * @param evt 保存事件.
     */
    private void saveApiOperation(BeforeDoOperationEventArgs evt) {
        // Checks the URL against the same prefix that afterCreateNewData seeds. With ISV "abc" the
        // URL must start with "/v2/abc/", and with "kingdee" it must start with "/v2/".
        String urlFormat = this.getModel().getValue("urlformat").toString();
        String isvId = ISVServiceHelper.getISVInfo().getId();
        String urlIsvId = "";
        if ("kingdee".equals(isvId)) {
            urlIsvId = "";
        } else {
            urlIsvId = isvId.concat("/");
        }
        if (!urlFormat.startsWith("/v2/".concat(urlIsvId))) {
            this.getView().showErrorNotification(ResManager.loadKDString("请求地址必须以/v2/{开发商标识}/开头，请重新输入。",
                    "OpenApiFormPlugin_53", "bos-open-formplugin"));
            // Setting cancel does not stop this method, so the number and URL format check still
            // runs with the same args.
            evt.setCancel(true);
        }
        ApiPluginUtil.validateNumberAndUrlFormat(evt, this);
    }

    /**
     * Rebuilds the combo from DataType.getServiceDataType, skipping any type in excludes (null
     * skips none). Each item uses the type string as both value and caption.
     */
    private void initParamType(String controlName, EnumSet<DataType> excludes) {
        ComboEdit combo = this.getView().getControl(controlName);
        EnumSet<DataType> dataTypes = DataType.getServiceDataType();
        List<ComboItem> items = new ArrayList<>(dataTypes.size());
        ComboItem item;
        for (DataType dataType : dataTypes) {
            if (excludes != null && excludes.contains(dataType)) {
                continue;
            }
            item = new ComboItem();
            item.setValue(dataType.type());
            item.setCaption(new LocaleString(dataType.type()));
            items.add(item);
        }
        combo.setComboItems(items);
    }

    /**
     * A copied record must not keep the source's owner or URL. The ISV id and URL prefix are reset
     * for the current developer exactly as for a new record, and the URL preview is hidden.
     */
    @Override
    public void afterCopyData(EventObject e) {
        String isvId = ISVServiceHelper.getISVInfo().getId();
        this.getModel().setValue("isvid", isvId);
        String urlStr = "";
        if ("kingdee".equals(isvId)) {
            urlStr = "/";
        } else {
            urlStr = "/".concat(isvId.concat("/"));
        }
        this.getModel().setValue("urlformat", "/v2".concat(urlStr));
        this.getView().getPageCache().put("isNew", "true");
        this.getView().setVisible(Boolean.FALSE, new String[]{"pvurlformat"});
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent event) {
        super.closedCallBack(event);
        String actionId = event.getActionId();
        // Closing the test form hides the inline test panel.
        if (actionId.equals("openapi_testapi_l")) {
            this.getView().setVisible(false, "flex_test");
        } else if ("indigesttemplate".equals(actionId) || "outdigesttemplate".equals(actionId)) {
            Object object = event.getReturnData();
            // A template dialog closed without returned data changes nothing.
            if (object == null) {
                return;
            }
            Map<String, Object> returnData = (Map<String, Object>) event.getReturnData();
            String scriptText = (String) returnData.get("script_text");

            // The returned "script_text" is written into the model field named by the action id,
            // so each template lands in its own field.
            getModel().setValue(actionId, scriptText);
        }
    }

    /**
     * 监听控件点击事件
     *
     * @param evt 点击事件
     */
    @Override
    public void click(EventObject evt) {
        // Clicks on either digest-template control open the digest-log form for that control's
        // key. closedCallBack writes back returns whose action id matches these keys.
        Control control = (Control) evt.getSource();
        if ("indigesttemplate".equals(control.getKey()) || "outdigesttemplate".equals(control.getKey())) {
            ApiPluginUtil.digestLogFormShow(control.getKey(), getModel(), getView(), getPluginName());
        }

    }

}
