/*
 * Opens forms and bill lists on behalf of form plugins. showForm and showApiTestForm build a
 * FormShowParameter through getFormShowParameter and show it modally. The API test form is instead
 * embedded in the "flex_test" container when the app parameter api_test_type is "1". openBillList
 * and openBillListWithParam first search the tab pages of the app's "_submaintab_" control for an
 * open list of the same bill whose filters match position by position. If such a tab is found it
 * is activated, and otherwise a new main tab page is opened. The showErrorMessage overloads turn a
 * title and detail, or a throwable, into a default-type message.
 */
package kd.bos.openapi.form.util;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.entity.param.AppParam;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageTypes;
import kd.bos.form.ShowType;
import kd.bos.form.container.Tab;
import kd.bos.form.container.TabPage;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.misc.StringUtil;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.SessionManager;
import kd.bos.openapi.common.constant.ConfigConstant;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.param.ParameterOrgUtils;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

public class FormOpener {

    /**
     * Used by the parameter-matching tab lookup, which logs failures as warnings and returns
     * false.
     */
    private static final Log LOG = LogFactory.getLog(FormOpener.class);

    /**
     * Key of the app's home tab page, which both lookups never reuse.
     */
    private static final String APP_MIAN_TAB = "appmiantab";

    /**
     * Key of the tab container in the app view that holds the opened pages.
     */
    private static final String CTRL_SUBMAINTAB = "_submaintab_";

    /**
     * Every list opened here uses this form id; the bill it shows is set separately as the bill
     * form id.
     */
    private static final String BOS_LIST = "bos_list";

    /**
     * A null callback means the opened form gets no close callback.
     */
    public static void showForm(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        p.getOpenStyle().setShowType(ShowType.Modal);
        form.getView().showForm(p);
    }

    /**
     * In panel mode the test form entity, and the callback passed in, are both replaced with
     * "openapi_testapi_l".
     */
    public static void showApiTestForm(AbstractFormPlugin form, String caption, Map<String, Object> params, String callback) {

        String entity = "openapi_testapi";
        if (apitestShowType() == 1) {
            // The container is made visible before the form is placed into it.
            form.getView().setVisible(true,"flex_test");
            entity = "openapi_testapi_l";
            callback = "openapi_testapi_l";
        }
        FormShowParameter p = getFormShowParameter(form, entity, caption, params, callback);
        // The parameter is read a second time here, through the same cached lookup.
        if (apitestShowType() == 1) {
            p.getOpenStyle().setShowType(ShowType.InContainer);
            p.getOpenStyle().setTargetKey("flex_test");
        } else {
            p.getOpenStyle().setShowType(ShowType.Modal);
        }
        form.getView().showForm(p);
    }

    /**
     * apitest显示类型， 0 弹框， 1 面板内嵌
     */
    public static int apitestShowType() {
        // The app parameter is loaded from the cache for the root parameter org and the
        // open-platform account book.
        AppParam appParam = new AppParam("W3NF+MX967M", "15", ParameterOrgUtils.getParamRootOrgId(),
                ConfigConstant.OPEN_SYS_PARAMS_ACT_BOOK_ID);
        Map<String, Object> paramMap = SystemParamServiceHelper.loadAppParameterFromCache(appParam);
        // The stored value must equal the String "1"; any other value, or a missing one, gives 0,
        // which means modal.
        if (null != paramMap.get("api_test_type") && paramMap.get("api_test_type").equals("1"))
            return 1;

        return 0;
    }

    /**
     * The params map is set as given, even when it is null.
     */
    public static FormShowParameter getFormShowParameter(AbstractFormPlugin form, String entity, String caption, Map<String, Object> params, String callback) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(entity);
        p.setCustomParams(params);
        p.setCaption(caption);
        // The CloseCallBack ties the calling plugin to the callback id, so the plugin is called
        // back when the opened form closes.
        if (callback != null) {
            p.setCloseCallBack(new CloseCallBack(form, callback));
        }
        return p;
    }

    public static void showErrorMessage(IFormView view, Throwable e) {
        // The throwable's message becomes the title and its full text the detail.
        showErrorMessage(view, DataUtil.getMessage(e), DataUtil.toString(e));
    }

    public static void showErrorMessage(IFormView view, String title, Throwable e) {
        showErrorMessage(view, title, DataUtil.toString(e));
    }

    public static void showErrorMessage(IFormView view, String title, String detail) {
        view.showMessage(title, detail, MessageTypes.Default);
    }

    /**
     * Works only when the view is not the main view. The app view's page id is the app id followed
     * by the main page id. Any exception, for example a missing app view, is logged and treated as
     * "not found".
     */
    private static boolean openTabIfExist(AbstractFormPlugin form, String entity, Map<String, Object> params) {
        try {
            IFormView view = form.getView();
            IFormView mainView = view.getMainView();
            //如果在非主页面点开，判断是否有此页面，如果没有则弹出新窗口，如果存在则不弹出
            if (mainView != null && !mainView.getPageId().equals(view.getPageId())) {
                String pageId = view.getFormShowParameter().getAppId() + mainView.getPageId();
                IFormView appView = SessionManager.getCurrent().getViewNoPlugin(pageId);
                Control control = appView.getControl(CTRL_SUBMAINTAB);
                if (!(control instanceof Tab)) {
                    return false;
                }
                return existTabPage(entity, view, appView, (Tab) control, params);
            }
        } catch (Exception e) {
            LOG.warn("判断是否存在新页签时失败,原因是：" + StringUtil.getCascadeMessage(e), e);
        }
        return false;
    }

    /**
     * Skips pages that have no view, and the home tab. A list page is compared by its bill form
     * id, and any other page by its form id. Each given param must equal the tab's custom param
     * with the same key, and extra tab params are ignored. Example: {a:1} matches a tab holding
     * {a:1, b:2}.
     */
    private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control, Map<String, Object> params) {
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            if (lv == null) {
                continue;
            }
            if (APP_MIAN_TAB.equals(tabPageKey)) {
                continue;
            }
            FormShowParameter formShowParameter = lv.getFormShowParameter();
            String formId;
            if (formShowParameter instanceof ListShowParameter) {
                formId = ((ListShowParameter) formShowParameter).getBillFormId();
            } else {
                formId = formShowParameter.getFormId();
            }
            if (entity.equals(formId)) {
                boolean flag = true;
                // 判断参数是否相同
                if (params != null && !params.isEmpty()) {
                    Map<String, Object> customParams = formShowParameter.getCustomParams();
                    for (Map.Entry<String, Object> entry: params.entrySet()) {
                        String key = entry.getKey();
                        if (!Objects.equals(entry.getValue(), customParams.get(key))) {
                            flag = false;
                            break;
                        }
                    }
                }
                if (flag) {
                    // Activates the tab and sends the resulting action to the app view, so the
                    // client switches to the existing page.
                    control.activeTab(tabPageKey);
                    view.sendFormAction(appView);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * 打开新Tab单据列表页签
     *
     * @param form     视图
     * @param entity   实体
     * @param filters  过滤条件
     * @param caption  标题
     */
    public static void openBillList(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption) {
        // Passes null params, so the new list gets no custom params.
        openBillListWithParam(form, entity, filters, caption, null);
    }

    /**
     * 打开新Tab单据列表页签
     *
     * @param form     视图
     * @param entity   实体
     * @param filters  过滤条件
     * @param caption  标题
     * @param params   参数
     */
    public static void openBillListWithParam(AbstractFormPlugin form, String entity, List<QFilter> filters, String caption, Map<String, Object> params){
        // Matching uses only the entity and the filters, so a tab with equal filters is reused
        // even when its params differ.
        if (openTabIfExist(form, entity, filters)) {
            return;
        }
        ListShowParameter param = getListShowParameter(entity, filters, params);
        param.setCaption(caption);
        form.getView().showForm(param);
    }

    /**
     * Unlike the params overload, this lookup has no try/catch; it checks for a missing main view,
     * app view or tab control and returns false in each case.
     */
    private static boolean openTabIfExist(AbstractFormPlugin form, String entity, List<QFilter> filters) {
        IFormView view = form.getView();
        IFormView mainView = view.getMainView();
        if ((mainView == null) || (mainView.getPageId().equals(view.getPageId()))) {
            return false;
        }
        IFormView appView = SessionManager.getCurrent().getViewNoPlugin(view.getFormShowParameter().getAppId() + mainView.getPageId());
        if (appView == null) {
            return false;
        }
        Control control = appView.getControl(CTRL_SUBMAINTAB);
        if (!(control instanceof Tab)) {
            return false;
        }
        return existTabPage(entity, view, appView, (Tab) control, filters);
    }

    /**
     * Only list pages are considered, and a null filter list never matches any tab.
     */
    private static boolean existTabPage(String entity, IFormView view, IFormView appView, Tab control, List<QFilter> filters) {
        for (Object c : control.getItems()) {
            TabPage tabPage = (TabPage) c;
            String tabPageKey = tabPage.getKey();
            IFormView lv = appView.getViewNoPlugin(tabPageKey);
            if (lv == null) {
                continue;
            }
            if (APP_MIAN_TAB.equals(tabPageKey)) {
                continue;
            }
            FormShowParameter formShowParameter = lv.getFormShowParameter();
            if (!(formShowParameter instanceof ListShowParameter)) {
                continue;
            }
            ListShowParameter parameter = (ListShowParameter) formShowParameter;
            String formId = parameter.getBillFormId();
            if ((filters != null) && (entity.equals(formId))) {
                boolean flag = true;
                boolean flush = false;
                ListFilterParameter listFilterParameter = parameter.getListFilterParameter();
                // A list tab with no filter parameter cannot be compared, so it is skipped.
                if (listFilterParameter == null) {
                    continue;
                }
                List<QFilter> qFilters = listFilterParameter.getQFilters();
                // Filters are compared position by position, so the same filters in a different
                // order do not match.
                if (filters.size() != qFilters.size()) {
                    continue;
                }
                for (int i = 0; i < qFilters.size(); i++) {
                    QFilter qFilter = qFilters.get(i);
                    QFilter filter = filters.get(i);
                    // Each pair must have an equal property and an equal compare operator before
                    // the values are compared.
                    boolean property = qFilter.getProperty().equals(filter.getProperty());
                    boolean cp = qFilter.getCP().equals(filter.getCP());
                    if (!property || !cp) {
                        flag = false;
                        break;
                    }
                    Object tabValue = qFilter.getValue();
                    Object givenValue = filter.getValue();
                    // List values must have the same size and equal elements in the same order.
                    // Example: [1, 2] matches [1, 2] but not [2, 1].
                    if ((tabValue instanceof List) && (givenValue instanceof List)) {
                        List tabValues = (List) tabValue;
                        List givenValues = (List) givenValue;
                        if (tabValues.size() != givenValues.size()) {
                            flag = false;
                            break;
                        }
                        for (int j = 0; j < tabValues.size(); j++) {
                            if ((givenValues.size() <= 0) || (!tabValues.get(j).equals(givenValues.get(j)))) {
                                flag = false;
                                break;
                            }
                        }
                    } else if ((tabValue instanceof Long) && (givenValue instanceof Long)) {
                        if (!tabValue.equals(givenValue)) {
                            flag = false;
                            break;
                        }
                    } else if ((tabValue instanceof String) && (givenValue instanceof String)) {
                        if (!tabValue.equals(givenValue)) {
                            flag = false;
                            break;
                        }
                    } else if ((tabValue instanceof Integer) && (givenValue instanceof Integer)) {
                        if (!tabValue.equals(givenValue)) {
                            flag = false;
                            break;
                        }
                    } else {
                        flag = false;
                        break;
                    }
                }
                // On a full match the tab is activated and the action is sent to the app view, as
                // in the params lookup.
                if (flag) {
                    control.activeTab(tabPageKey);
                    if (flush) {
                        lv.invokeOperation("refresh");
                    }
                    view.sendFormAction(appView);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Builds a list on BOS_LIST for the bill entity with the given filters, shown in a new main
     * tab page. Custom params are set only when the map is non-empty.
     */
    private static ListShowParameter getListShowParameter(String entity, List<QFilter> filters, Map<String, Object> params) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(entity);
        param.setFormId(BOS_LIST);
        param.getListFilterParameter().setQFilters(filters);
        if (!CollectionUtil.isEmpty(params)) {
            param.setCustomParams(params);
        }
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        return param;
    }
}
