/*
 * Backs a form for global OpenAPI settings: it sets the development flag and log-level labels when
 * data is created, reacts to field edits, and edits plugin lists in a modal whose result comes
 * back through closedCallBack. Plugin lists are kept as JSON strings. The modal receives the
 * parsed list as its "value" parameter. On close, each entry gets the chosen plugin app number and
 * the list is written to the form field and to CommonConfigUtil under the same key. Opening the
 * auth or API plugin editor needs a plugin app first: checkPluginAppId throws OpenApiException,
 * and click shows it as an error notification. Changing the plugin app rewrites the stored auth
 * plugin list so every entry carries the new app number.
 */
package kd.bos.openapi.form.plugin;

import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.openapi.base.util.CommonConfigUtil;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.StringUtil;

/**
 * 系统参数配置页面
 *
 */
public class OpenApiParameterPlugin extends AbstractFormPlugin {

    /**
     * Key of the development-environment flag field, which afterCreateNewData sets to true.
     */
    public static final String API_SYSCONFIG_DEV = "api_sysconfig_dev";
    public static final String KEY_API_PLUGIN = "api_global_apiplugin";
    public static final String KEY_AUTH_PLUGIN = "api_global_authplugin";
    /**
     * Key of the plugin app reference field. Its "number" is copied into every plugin entry saved
     * by propertyChanged and closedCallBack.
     */
    public static final String KEY_PLUGIN_APPID = "api_global_pluginappid";
    public static final String KEY_API_LOG_LEVEL = "api_log_level";
    public static final String KEY_API_LOG_DAYS = "api_log_days";

    /**
     * 注册单据界面事件监听
     */
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // Registering these three fields sends their clicks to click(), which opens the modal
        // plugin editor for the field clicked.
        addClickListeners(KEY_API_PLUGIN, KEY_AUTH_PLUGIN,"api_tokenext_plugin");
        TextEdit codeKey = this.getView().getControl("code");
        // The "code" control may be absent from the view, so the listener is added only when
        // getControl returns it.
        if(codeKey != null){
            codeKey.addClickListener(this);
        }
    }

    /**
     * 创建新数据之后事件，用于初始化界面
     */
    @Override
    public void afterCreateNewData(EventObject e) {
        // The flag is read before setValue overwrites it, so the panel is hidden only when the
        // record already held true. Afterwards the flag is always true.
        Object sysConfig = getModel().getValue(API_SYSCONFIG_DEV);
        if (sysConfig != null && "true".equalsIgnoreCase(sysConfig.toString())) {
            getView().setVisible(Boolean.FALSE, "flexpanelap1");
        }
        this.getModel().setValue(API_SYSCONFIG_DEV, Boolean.TRUE);// 配置参数支持DEV环境化
        // Must run after the model holds the record's values, since it reads api_log_level to
        // decide which labels to show.
        logRadioControl();
    }


    private void logRadioControl() {
        // All level-specific labels and the full-log days field are hidden first, so exactly one
        // group ends up visible after the branch below.
        getView().setVisible(Boolean.FALSE, "none_labelap",
            "summary_labelap","detail_labelap","detail_labelap2","full_labelap","fulllog_days");
        Object logLevel = this.getModel().getValue(KEY_API_LOG_LEVEL);
        String logRadioValue = (logLevel !=null? logLevel.toString() : "");
        if("none".equals(logRadioValue)){
            getView().setVisible(Boolean.TRUE,  "none_labelap");
        }else if("summary".equals(logRadioValue)){
            getView().setVisible(Boolean.TRUE,  "summary_labelap");
        }else if("detail".equals(logRadioValue)){
            getView().setVisible(Boolean.TRUE,  "detail_labelap","detail_labelap2");
        }else{
            getView().setVisible(Boolean.TRUE,  "full_labelap","fulllog_days");
        }
    }

    /**
     * 编辑界面字段值改变事件，用于微控制
     */
    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if (KEY_PLUGIN_APPID.equals(name)) {// 选择 插件应用
            // A cleared app reference yields "" rather than null, so entries are stamped with an
            // empty app number.
            String pluginAppId = getModel().getValue(KEY_PLUGIN_APPID) == null ? "" : ((DynamicObject)getModel().getValue(KEY_PLUGIN_APPID)).getString("number");
            // The list is read from the config store rather than the form field, so the restamping
            // applies to what is persisted.
            String pluginInfo = CommonConfigUtil.getValue(7, KEY_AUTH_PLUGIN, RequestContext.get().getAccountId());
            if (StringUtil.isNotEmpty(pluginInfo)) {
                List<Map<String, Object>> pluginList = SerializationUtils.fromJsonString(pluginInfo, List.class);
                if (CollectionUtil.isNotEmpty(pluginList)) {
                    // Each map is changed in place. For example, an entry holding app "A" holds
                    // "B" after "B" is chosen.
                    pluginList.forEach((item) -> {
                        item.put(KEY_PLUGIN_APPID, pluginAppId);
                    });
                    String jsonString = SerializationUtils.toJsonString(pluginList);
                    // The config store and the form field are both updated, so the next editor
                    // opened from the field starts from the restamped list.
                    CommonConfigUtil.setValue(7, KEY_AUTH_PLUGIN, jsonString);
                    getModel().setValue(KEY_AUTH_PLUGIN, jsonString);
                }
            }
        } else if (KEY_AUTH_PLUGIN.equals(name)) {
            String plugin = D.s(getModel().getValue(KEY_AUTH_PLUGIN));
            // Only clearing the field is persisted here; non-empty values reach the config store
            // through closedCallBack.
            if (StringUtil.isEmpty(plugin)) {//将插件数据置空
                CommonConfigUtil.setValue(7, KEY_AUTH_PLUGIN, "");
            }
        }else if(KEY_API_LOG_LEVEL.equals(name)){
            logRadioControl();
        }else if(KEY_API_LOG_DAYS.equals(name)){
            int day = D.i(getModel().getValue(KEY_API_LOG_DAYS));
            // This is only a warning. A value such as 45 stays as entered after the confirm box
            // closes.
            if(day > 30){
                this.getView().showConfirm(ResManager.loadKDString("建议日志保留天数最多保留30天，您可以使用日志归档功能保留更久的API调用日志。","OpenApiParameterPlugin_2","bos-open-formplugin"), MessageBoxOptions.OK);
            }
        }else if("costdata_threshold".equals(name)){
            int costdata_threshold = D.i(getModel().getValue("costdata_threshold"));
            // The accepted values are 0 or 3000 through 60000. For example, 2500 and 60001 are
            // rejected and the field is blanked, while 3000 and 60000 pass.
            if((costdata_threshold != 0) && (costdata_threshold < 3000 || costdata_threshold > 60000)){
                this.getView().showErrorNotification(ResManager.loadKDString("慢接口阈值超出范围[3000,60000]。","OpenApiParameterPlugin_3","bos-open-formplugin"));
                this.getModel().setValue("costdata_threshold","");
            }
        }
    }


    /**
     * 控件点击事件
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);

        Control control = (Control) evt.getSource();

        // The OpenApiException thrown by checkPluginAppId is caught here, so the modal is not
        // opened and the message is shown instead.
        try {
            if (KEY_AUTH_PLUGIN.equals(control.getKey())) {
                checkPluginAppId();
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ide_plugins");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal); // 弹窗
                // The action id tells closedCallBack which field and config key the returned list
                // belongs to.
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "authPluginRegister"));
                String plugins = (String) getModel().getValue(KEY_AUTH_PLUGIN);
                if (StringUtil.isNotEmpty(plugins)) {
                    // The stored JSON is parsed so the editor starts with the current entries. An
                    // empty field opens it without a "value" parameter.
                    formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
                }
                this.getView().showForm(formShowParameter);
            } else if (KEY_API_PLUGIN.equals(control.getKey())) {
                checkPluginAppId();
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ide_plugins");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal); // 弹窗
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "apiPluginRegister"));
                String plugins = (String) getModel().getValue(KEY_API_PLUGIN);
                if (StringUtil.isNotEmpty(plugins)) {
                    formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
                }
                this.getView().showForm(formShowParameter);
            }else if ("api_tokenext_plugin".equals(control.getKey())) {
                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("ide_plugins");
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal); // 弹窗
                formShowParameter.setCloseCallBack(new CloseCallBack(this, "tokenextPluginRegister"));
                String plugins = (String) getModel().getValue("api_tokenext_plugin");
                if (StringUtil.isNotEmpty(plugins)) {
                    formShowParameter.setCustomParam("value", SerializationUtils.fromJsonString(plugins, List.class));
                }
                this.getView().showForm(formShowParameter);
            }
        } catch (OpenApiException e) {
            this.getView().showErrorNotification(e.getMessage());
        }

    }

    private void checkPluginAppId(){
        // Two cases are rejected: no reference at all, and a reference whose "id" string is empty.
        if(getModel().getValue(KEY_PLUGIN_APPID) == null){
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请先配置插件应用。","OpenApiParameterPlugin_0", ResSystemType.FORM_PLUGIN.getType()));
        }
        DynamicObject pluginAppIdDy = (DynamicObject)getModel().getValue(KEY_PLUGIN_APPID);
        if(pluginAppIdDy == null || StringUtil.isEmpty(pluginAppIdDy.getString("id"))) {
            throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请先配置插件应用。","OpenApiParameterPlugin_0", ResSystemType.FORM_PLUGIN.getType()));
        }
    }

    /**
     * 弹窗回传数据处理事件
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        String action = evt.getActionId();
        Map<String, Object> returnData = (Map<String, Object>) evt.getReturnData();
        // Closing the modal without returned data leaves both the field and the config store
        // unchanged.
        if (returnData == null) {
            return;
        }
        try {
            // isSave becomes true only for one of the three known action ids with a non-empty
            // returned map. plugin then holds the key used for both the form field and the config
            // entry.
            boolean isSave = false;
            String plugin = "";
            if ("authPluginRegister".equalsIgnoreCase(action)) {
                if (!returnData.isEmpty()) {
                    isSave = true;
                    plugin = KEY_AUTH_PLUGIN;
                }
            } else if ("apiPluginRegister".equalsIgnoreCase(action)) {
                if (!returnData.isEmpty()) {
                    isSave = true;
                    plugin = KEY_API_PLUGIN;
                }
            }else if ("tokenextPluginRegister".equalsIgnoreCase(action)){
                if (!returnData.isEmpty()) {
                    isSave = true;
                    plugin = "api_tokenext_plugin";
                }
            }
            if (isSave) {
                // The editor's list may be null or empty. In that case no stamping or enabled
                // count happens and the list is serialized as it is.
                List<Map<String, Object>> pluginList = (List<Map<String, Object>>) returnData.get("value");
                String pluginAppId = getModel().getValue(KEY_PLUGIN_APPID) == null ? "" : ((DynamicObject)getModel().getValue(KEY_PLUGIN_APPID)).getString("number");
                if (CollectionUtil.isNotEmpty(pluginList)) {
                    boolean checkPlugin = false;
                    AtomicInteger pluginCount = new AtomicInteger();
                    // The counter is an AtomicInteger because a lambda cannot change a local int.
                    // Enabled entries are those for which D.x(item.get("Enabled")) is true.
                    pluginList.forEach((item) -> {
                        if (D.x(item.get("Enabled")))
                        {
                            pluginCount.getAndIncrement();
                        }
                        item.put(KEY_PLUGIN_APPID, pluginAppId);
                    });
                    // The limit applies to all three plugin fields. For example, two enabled
                    // entries out of three give a count of 2, the exception is thrown, and nothing
                    // is written.
                    if (pluginCount.get() > 1) {
                        throw new OpenApiException(ApiErrorCode.Data_Invalid,ResManager.loadKDString("接口鉴权插件只支持一个有效的插件。","OpenApiParameterPlugin_1",ResSystemType.FORM_PLUGIN.getType()));
                    }
                }
                String jsonString = SerializationUtils.toJsonString(pluginList);
                // The form field is set before the config store, so if the store write throws, the
                // field already holds the new JSON.
                getModel().setValue(plugin, jsonString);
                CommonConfigUtil.setValue(7, plugin, jsonString);
            }
        } catch (Exception e) {
            // A store error whose message contains "value too long" is mapped to the plugin path
            // length message; any other error shows its raw message.
            if (e.getMessage() != null && e.getMessage().contains("value too long")) {
                this.getView().showErrorNotification(ResManager.loadKDString("插件路径过长，所有插件路径字段合计不能超过500个字符。","OpenApiParameterPlugin_3",ResSystemType.FORM_PLUGIN.getType()));
            } else {
                this.getView().showErrorNotification(e.getMessage());
            }
        }

    }

    /**
     * 菜单项点击事件
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);


    }

    /**
     * 操作之前事件
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate) args.getSource();
    }

}
