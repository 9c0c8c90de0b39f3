package kd.bos.openapi.form.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.id.ID;
import kd.bos.openapi.common.constant.ApiOperationType;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.openapi.common.util.OpenJsonUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.ISVServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.url.UrlService;

/**
 * Helpers shared by the API forms.
 */
public class ApiPluginUtil {

    private ApiPluginUtil() {
    }

    /**
     * The version of the platform the module runs on (system property platform.version), "" when unknown.
     */
    public static String getCosmicVer() {
        return System.getProperty("platform.version", "");
    }

    /**
     * Whether the API list shows system APIs: "true" when the page that opened it (the API guide)
     * passed custom param visibleSysApi as true, else "false".
     */
    public static String getVisibleSysApi(IFormView view) {
        return String.valueOf("true".equals(String.valueOf(view.getFormShowParameter().getCustomParams().get("visibleSysApi"))));
    }

    /**
     * The response rows as a query answers them: the envelope status, errorCode, message and data,
     * data holding filter, lastPage, pageNo, pageSize, totalCount and the list rows, which holds the
     * given rows (their top rows moved under it, levels counted from there). Another operation's
     * rows are given back as they are.
     */
    public static DynamicObjectCollection buildQueryEntryData(String op, DynamicObjectCollection respRows) {
        if (!ApiOperationType.QUERY.getOp().equalsIgnoreCase(op)) {
            return respRows;
        }
        DynamicObjectCollection out = new DynamicObjectCollection(respRows.getDynamicObjectType(), null);
        add(out, 0L, 1, "status", "Boolean", "true");
        add(out, 0L, 1, "errorCode", "String", "\"0\"");
        add(out, 0L, 1, "message", "String", "\"\"");
        long data = add(out, 0L, 1, "data", "Object", "{}");
        add(out, data, 2, "filter", "String", "\"\"");
        add(out, data, 2, "lastPage", "Boolean", "true");
        add(out, data, 2, "pageNo", "Integer", "1");
        add(out, data, 2, "pageSize", "Integer", "10");
        add(out, data, 2, "totalCount", "Integer", "1");
        long rows = add(out, data, 2, "rows", "Entries", "[]");
        out.get(out.size() - 1).set("is_resp_mul_value", true);
        for (DynamicObject row : respRows) {
            DynamicObject copy = row.copy();
            boolean top = "0".equals(row.getString("pid"));
            copy.set("pid", top ? rows : row.getLong("pid"));
            copy.set("resp_level", level(respRows, row) + 2);
            out.add(copy);
        }
        return out;
    }

    private static long add(DynamicObjectCollection out, long pid, int level, String name, String type, String example) {
        DynamicObject row = new DynamicObject(out.getDynamicObjectType());
        long id = ID.genLongId();
        row.set("id", id);
        row.set("pid", pid);
        row.set("resp_level", level);
        row.set("respparamname", name);
        row.set("respparamtype", type);
        row.set("respexample", example);
        out.add(row);
        return id;
    }

    /** 1 for a top row, one more for each parent above. */
    private static int level(DynamicObjectCollection rows, DynamicObject row) {
        int level = 1;
        for (String pid = row.getString("pid"); !"0".equals(pid); level++) {
            String parent = pid;
            pid = rows.stream().filter(r -> parent.equals(r.getString("id"))).map(r -> r.getString("pid")).findFirst().orElse("0");
        }
        return level;
    }

    /** The header entry of an API form. */
    private static final String HEADER_ENTRY = "headerentryentity";

    private static final String CONTENT_TYPE = "Content-Type";

    private static final String CALLBACK_FORM = "openapi_callbacklist";

    /**
     * Properties whose edit leaves the API's owner as it is: the calling side's settings and the shown
     * full address, not the API's definition.
     */
    private static final Set<String> IGNORE_ISV_PROPS = new HashSet<>(Arrays.asList("status", "enable", "allowguest",
            "isonlythirdappauth", "indigesttemplate", "outdigesttemplate", "pvurlformat"));

    /**
     * A new API's header rows: a Content-Type header of application/json.
     */
    public static void buildHeader(IDataModel model) {
        if (findHeader(model, CONTENT_TYPE) < 0) {
            model.beginInit();
            int row = model.createNewEntryRow(HEADER_ENTRY);
            model.setValue("headername", CONTENT_TYPE, row);
            model.setValue("headerdefaultvalue", "application/json", row);
            model.endInit();
        }
    }

    /**
     * A loaded API gets the header rows a new one starts with when it lacks them.
     */
    public static void preSetHeader(IDataModel model) {
        buildHeader(model);
    }

    private static int findHeader(IDataModel model, String name) {
        DynamicObjectCollection rows = model.getEntryEntity(HEADER_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            if (name.equalsIgnoreCase(rows.get(i).getString("headername"))) {
                return i;
            }
        }
        return -1;
    }

    /**
     * A header name given twice is refused: the later row's name is cleared with a tip.
     */
    public static void dealHeaderWhenChanged(IDataModel model, IFormView view, String headerName) {
        if (StringUtil.isEmpty(headerName)) {
            return;
        }
        DynamicObjectCollection rows = model.getEntryEntity(HEADER_ENTRY);
        int first = findHeader(model, headerName);
        for (int i = first + 1; i < rows.size(); i++) {
            if (headerName.equalsIgnoreCase(rows.get(i).getString("headername"))) {
                model.setValue("headername", null, i);
                view.showTipNotification(String.format(ResManager.loadKDString("Header名称%1$s重复。", "ApiPluginUtil_0",
                        "bos-open-formplugin"), headerName));
            }
        }
    }

    /**
     * A header value cannot hold a line break (it would end the header): such a value is cleared with a tip.
     */
    public static void validatorHeaders(IDataModel model, IFormView view) {
        DynamicObjectCollection rows = model.getEntryEntity(HEADER_ENTRY);
        for (int i = 0; i < rows.size(); i++) {
            String value = rows.get(i).getString("headerdefaultvalue");
            if (value != null && (value.contains("\n") || value.contains("\r"))) {
                model.setValue("headerdefaultvalue", null, i);
                view.showTipNotification(ResManager.loadKDString("Header默认值不能换行。", "ApiPluginUtil_1", "bos-open-formplugin"));
            }
        }
    }

    /**
     * The query filter tab is shown for a GET API (httpmethod "0") only.
     */
    public static void bodyOrQueryTabVisible(IFormView view) {
        view.setVisible("0".equals(view.getModel().getValue("httpmethod")), "queryfiltertab");
    }

    /**
     * Anonymous access can be offered only for an API not kept to third-party apps.
     */
    public static void isVisiableAnonymous(IFormView view) {
        view.setVisible(!DataUtil.x(view.getModel().getValue("isonlythirdappauth")), "allowguest");
    }

    /**
     * The authorization control is shown for an API kept to third-party apps; anonymous access then goes.
     */
    public static void visitButtonControl(IDataModel model, IFormView view) {
        boolean onlyThirdApp = DataUtil.x(model.getValue("isonlythirdappauth"));
        view.setVisible(onlyThirdApp, "authcontrol");
        view.setVisible(!onlyThirdApp, "allowguest");
    }

    /**
     * An API open to anonymous callers is not kept to third-party apps: that choice is cleared and locked.
     */
    public static void allowguestControl(IDataModel model, IFormView view) {
        boolean guest = DataUtil.x(model.getValue("allowguest"));
        if (guest) {
            model.setValue("isonlythirdappauth", Boolean.FALSE);
        }
        view.setEnable(!guest, "isonlythirdappauth");
    }

    /**
     * The address the API is called at, shown in pvurlformat: the domain, the gateway prefix /kapi and
     * the API's address; empty without an address.
     */
    public static void setFullUrlformat(IDataModel model) {
        String url = DataUtil.s(model.getValue("urlformat"));
        model.setValue("pvurlformat", StringUtil.isEmpty(url) ? "" : UrlService.getDomainContextUrl() + "/kapi" + url);
    }

    public static boolean isSaveIgnoreIsvId(String prop) {
        return IGNORE_ISV_PROPS.contains(prop);
    }

    /**
     * Only the developer an API belongs to may change its definition.
     */
    public static void checkIsKingdee(IDataModel model) {
        String owner = DataUtil.s(model.getValue("isvid"));
        String isv = ISVServiceHelper.getISVInfo().getId();
        if (StringUtil.isNotEmpty(owner) && !owner.equals(isv)) {
            throw new KDBizException(String.format(ResManager.loadKDString("该API属于开发商%1$s，当前开发商%2$s不能修改。",
                    "ApiPluginUtil_2", "bos-open-formplugin"), owner, isv));
        }
    }

    /**
     * The number is letters, digits and underscores; the address is a path of such segments (and
     * {variables}) under /v2/, used by no other API. While the address is typed (no save event) only
     * its characters are checked. A fault is shown as an error; with a save event it also cancels the
     * save.
     */
    public static void validateNumberAndUrlFormat(BeforeDoOperationEventArgs evt, AbstractFormPlugin plugin) {
        IDataModel model = plugin.getModel();
        String number = DataUtil.s(model.getValue("number"));
        String url = DataUtil.s(model.getValue("urlformat"));
        String error = null;
        if (evt != null && (number == null || !number.matches("[A-Za-z0-9_]+"))) {
            error = ResManager.loadKDString("编码只能由字母、数字和下划线组成。", "ApiPluginUtil_3", "bos-open-formplugin");
        } else if (url != null && !url.matches(evt == null ? "/v2/[A-Za-z0-9_.{}/-]*" : "/v2(/([A-Za-z0-9_.-]+|\\{[A-Za-z0-9_]+\\}))+")) {
            error = ResManager.loadKDString("请求地址格式错误，只能由字母、数字、下划线、点、中划线和{变量}组成的路径。", "ApiPluginUtil_4", "bos-open-formplugin");
        } else if (evt != null && url != null && QueryServiceHelper.exists("openapi_apilist", new QFilter[]{new QFilter("urlformat", "=", url),
                new QFilter("id", "!=", model.getDataEntity().getPkValue())})) {
            error = String.format(ResManager.loadKDString("请求地址%1$s已被其他API使用。", "ApiPluginUtil_5", "bos-open-formplugin"), url);
        }
        if (error != null) {
            plugin.getView().showErrorNotification(error);
            if (evt != null) {
                evt.setCancel(true);
            }
        }
    }

    /**
     * The example must read as a value of the type: a multi-language example in each language.
     */
    public static void validatorMutiLang(ChangeData changeData, String prop, DataType type) {
        Object value = changeData.getNewValue();
        Collection<?> texts = value instanceof Map ? ((Map<?, ?>) value).values() : Collections.singletonList(value);
        for (Object text : texts) {
            if (text != null && !text.toString().isEmpty()) {
                type.validator(OpenJsonUtil.fromJson(text.toString()));
            }
        }
    }

    /**
     * The platform version an API needs: empty, or numbers joined by dots (8.0, 5.0.2).
     */
    public static void matchCosmicVer(String ver, IFormView view) {
        if (StringUtil.isNotEmpty(ver) && !ver.matches("\\d+(\\.\\d+){0,3}")) {
            throw new KDBizException(String.format(ResManager.loadKDString("版本号%1$s格式错误，应为数字和点，如8.0。",
                    "ApiPluginUtil_6", "bos-open-formplugin"), ver));
        }
    }

    /**
     * Saving a published API changes it for its callers: the user confirms first (update_api) and the
     * click waits for the answer.
     */
    public static void confirmBeforeSave(IFormView view, BeforeItemClickEvent evt) {
        Object pk = view.getModel().getDataEntity().getPkValue();
        if (pk != null && !"0".equals(pk.toString()) && "1".equals(view.getModel().getValue("status"))) {
            evt.setCancel(true);
            view.showConfirm(ResManager.loadKDString("API已发布，修改后调用方将按新定义调用，是否保存？", "ApiPluginUtil_7",
                    "bos-open-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("update_api"));
        }
    }

    /**
     * Testing calls the API as the unit-test app: without it the user is asked to create it (apitest)
     * and the click waits for the answer. A cancelled click asks nothing.
     */
    public static void createTest3rdApp(BeforeItemClickEvent evt, AbstractFormPlugin plugin) {
        if (!evt.isCancel() && "no3rdApp".equals(new OpenApiTestUtil().checkIsHasApitest3rdApp())) {
            evt.setCancel(true);
            plugin.getView().showConfirm(ResManager.loadKDString("API测试需要测试应用openapi_unittest，是否创建？", "ApiPluginUtil_8",
                    "bos-open-formplugin"), MessageBoxOptions.YesNo, new ConfirmCallBackListener("apitest", plugin));
        }
    }

    /**
     * Opens the API's call-back addresses; an unsaved API has none yet.
     */
    public static void callbackUrl(AbstractFormPlugin plugin) {
        Object pk = plugin.getModel().getDataEntity().getPkValue();
        if (pk == null || "0".equals(pk.toString())) {
            plugin.getView().showTipNotification(ResManager.loadKDString("请先保存API。", "OpenApiFormPlugin_48", "bos-open-formplugin"));
            return;
        }
        Map<String, Object> params = new HashMap<>();
        params.put("apiid", Long.valueOf(pk.toString()));
        FormOpener.showForm(plugin, CALLBACK_FORM, ResManager.loadKDString("回调地址", "ApiPluginUtil_9", "bos-open-formplugin"), params, null);
    }

    /**
     * Opens the digest-log script dialog on the template field key: the API's service type and the
     * field's script go with it, and its answer comes back to that plug-in under the key.
     */
    public static void digestLogFormShow(String key, IDataModel model, IFormView view, String pluginName) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId("openapi_digesttext");
        p.getOpenStyle().setShowType(ShowType.Modal);
        p.setCustomParam("apiservicetype", DataUtil.s(model.getValue("apiservicetype")));
        p.setCustomParam("scriptText", DataUtil.s(model.getValue(key)));
        p.setCloseCallBack(new CloseCallBack(pluginName, key));
        view.showForm(p);
    }
}
