/*
 * Form plugin for editing a callback that links an API (custom parameter apiid), a third-party app
 * and an agent user. Its F7 filters limit the app picker to enabled basic-auth apps allowed to
 * call this API. They limit the agent-user picker to that app's basic-auth agents that are not
 * already on a callback for the same API and app. Clearing the app clears the agent user. After a
 * successful save, the form switches to openapi_success and shows the callback URL found for the
 * three ids.
 */
package kd.bos.openapi.form.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.plugin.callback.CallBackInfo;
import kd.bos.openapi.form.plugin.callback.CallBackUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiCallbackFormPlugin extends AbstractFormPlugin {

    public static final String THIRDID = "thirdid";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        //注册 thirdid 过滤监听
        BasedataEdit control = this.getControl(THIRDID);
        // An app qualifies when one of its API-service entries is this apiid or when allowallapi
        // is 1; the list filter then also requires enable 1 and isbasicauth 1.
        control.addBeforeF7SelectListener(o -> {
            ListShowParameter parameter = (ListShowParameter) o.getFormShowParameter();
            List<Object> thirdIds = new ArrayList<>(16);
            DynamicObject[] ids = BusinessDataServiceHelper.load("third_app", "id",
                    new QFilter[]{
                            new QFilter("entryentity.apiservice.id", "=", getApiid())
                    .or(new QFilter("allowallapi","=","1"))
                    });
            for (DynamicObject id : ids) {
                Object pkValue = id.getPkValue();
                thirdIds.add(pkValue);
            }
            parameter.getListFilterParameter().
                    setFilter(new QFilter("id", "in", thirdIds.toArray()).
                            and(new QFilter("enable","=","1")).and(new QFilter("isbasicauth","=","1")));
        });

        //注册 agentuserid 过滤监听
        BasedataEdit agentuser = this.getControl("agentuserid");
        agentuser.addBeforeF7SelectListener(o -> {
            ListShowParameter parameter = (ListShowParameter) o.getFormShowParameter();
            DynamicObject third = (DynamicObject) this.getModel().getValue(THIRDID);
            // If no app has been chosen yet, the picker opens without a filter from this plugin.
            if (third == null) {
                return;
            }
            List<Object> agentuserids = new ArrayList<>(16);
            // Collects the agent-user ids from the basic-auth entry rows of the chosen app.
            DynamicObjectCollection query = QueryServiceHelper.query("third_app",
                    "entryentity_basicauth.agentuserid.id,entryentity_basicauth.agentuserid.name",
                    new QFilter[]{new QFilter("id", "=", third.getPkValue())});
            for (DynamicObject object : query) {
                Object pkValue = object.get("entryentity_basicauth.agentuserid.id");
                agentuserids.add(pkValue);
            }
            // The apiid custom parameter is cast to Long, so it must be passed as a Long or be
            // absent.
            Long apiid = (Long) getApiid();
            QFilter[] qFilters = {new QFilter("apiid", "=", apiid).and(new QFilter(THIRDID, "=", third.getPkValue()))};
            DynamicObjectCollection entryentity = QueryServiceHelper.query("openapi_callback","id,agentuserid.id",qFilters);
            List<Object> pks = new ArrayList<>(16);
            for (DynamicObject object : entryentity) {
                Long agentuserid = object.getLong("agentuserid.id");
                if(null != agentuserid){
                    pks.add(agentuserid);
                }
            }
            // Agents already on a callback for this API and app are excluded. For example, app
            // agents 1, 2 and 3 with an existing callback for 2 give the filter id in (1,2,3) and
            // not in (2).
            if(CollectionUtil.isNotEmpty(pks)){
                parameter.getListFilterParameter().
                        setFilter(new QFilter("id", "in", agentuserids.toArray()).and(new QFilter("id", "not in", pks.toArray())));
            }else{
                parameter.getListFilterParameter().
                        setFilter(new QFilter("id", "in", agentuserids.toArray()));
            }

        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Object apiid = this.getApiid();
        // Copied only when the form was opened with an apiid, so the record carries the API it was
        // opened for.
        if (apiid!= null){
            getModel().setValue("apiid",apiid);
        }
    }



    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        String propName = e.getProperty().getName();
        if (THIRDID.equals(propName)) {
            Object value = this.getModel().getValue(THIRDID);
            // Only clearing the app resets the agent user; switching to a different app keeps the
            // current agent value.
            if (value == null) {
                this.getModel().setValue("agentuserid", null);
            }
        }
    }

    private Object getApiid() {
        FormShowParameter formShowParameter = this.getView().getFormShowParameter();
        return formShowParameter.getCustomParam("apiid");
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        // The source is cast without a type check, so every operation that reaches this method
        // must be an AbstractOperate.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        String operateKey = operate.getOperateKey();
        if ("save".equalsIgnoreCase(operateKey) && args.getOperationResult().isSuccess() && args.getOperationResult().isSuccess()) {
            //保存成功，弹窗展示回调地址
            Map<String, Object> param = new HashMap<>(2);
            param.put("callbackUrl", this.getCallBackUrl());
            FormShowParameter p = new FormShowParameter();
            p.setFormId("openapi_success");
            p.setCustomParams(param);
            p.getOpenStyle().setShowType(ShowType.InCurrentForm);
            this.getView().showForm(p);
        }
    }

    public String getCallBackUrl() {
        // Both thirdid and agentuserid must be set, because each is dereferenced. The URL comes
        // from CallBackUtil.findCallbackUrl with the app id, the agent id and apiid, and the
        // method returns its common URL.
        DynamicObject third = (DynamicObject) this.getModel().getValue(THIRDID);
        DynamicObject agentuser = (DynamicObject) this.getModel().getValue("agentuserid");
        Long thirdid = third.getLong("id");
        Long agentuserid = agentuser.getLong("id");
        Long apiid = (Long) getApiid();
        CallBackInfo callbackUrl = CallBackUtil.findCallbackUrl(thirdid, agentuserid, apiid);
        return callbackUrl.getCommUrl();
    }
}
