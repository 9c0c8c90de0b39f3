/*
 * Edits one access-control strategy of a third-party app. When the form opens, it takes the
 * strategy code and app model from the caller's custom parameters. It loads the data through the
 * update service that StrategyUpdateRouteService picks for that code, then locks the policy type.
 * Changing "allowip" deletes IP rows with no addresses and turns the IP controls on or off. Fully
 * written IPv6 start and end addresses are rewritten in their full form, and two buttons add or
 * delete SSO IP rows. On the confirm_ext operation, the same routed service builds a
 * ThirdAppEditDto from the model, which goes back to the parent form before this form closes.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickListener;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.isc.util.dt.D;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.model.IpTypeEnum;
import kd.bos.openapi.common.util.IPWhiteListUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;

/**
 * 第三方设置，访问控制策略编辑界面插件
 */
public class AccessControlStrategyEditPlugin extends AbstractFormPlugin implements RowClickEventListener, ItemClickListener, ClickListener {

    private static final Log log = LogFactory.getLog(AccessControlStrategyEditPlugin.class);

    public static final String ACCESS_CONTROL_STRATEGY_EDIT = "acesscl_strategy_edit";
    private static final String BUTTON_NEXT = "btnok";
    private static final String BUTTON_CANCEL = "btncancel";
    public static final String ACCESS_TOKEN = "accesstoken";
    public static final String THIRD_IP_ID = "thirdipid";
    private static final String BUTTON_ADD = "btnadd";
    private static final String BUTTON_DELETE = "btndelete";
    /**
     * Table name used as the id sequence for new rows in the IP entry; see the startip branch of
     * propertyChanged.
     */
    public static final String TB_IPS = "t_open_3rdapps_ips";
    private static final String BUTTON_ADD_SSOIP = "btnaddssoip";
    private static final String BUTTON_DELETE_SSOIP = "btndeletessoip";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // All five keys send their clicks to click(), but that method only acts on the two SSO IP
        // buttons.
        addClickListeners(BUTTON_CANCEL, BUTTON_NEXT, BUTTON_ADD, BUTTON_ADD_SSOIP, BUTTON_DELETE_SSOIP);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        FormShowParameter billShowParameter = this.getView().getFormShowParameter();
        // The same custom parameter is read again in beforeDoOperation, so loading and confirming
        // use the same strategy service.
        String strategyCode = (String) billShowParameter.getCustomParam("strategycode");
        // 缓存策略编码。
        this.getModel().setValue("strategycode", strategyCode);
        // 缓存第三方应用模型
        this.getModel().setValue("thirdAppModel", billShowParameter.getCustomParam("thirdAppModel"));

        //加载策略数据
        StrategyUpdateRouteService
                .getStrategyUpdateService(strategyCode)
                .loadData(getModel());
        //设置控制策略不可编辑
        this.getView().setEnable(false, "policytype");
        // This runs after loadData so the control states match the allowip value that was just
        // loaded.
        updateButtonEnable();
    }

    /**
     * 不验证客户端IP，则设置无效
     */
    private void updateButtonEnable() {
        // When allowip is true, the add and delete buttons and the startip, endip, policytype and
        // iptype entry fields are locked, and the buttons are greyed out. Otherwise they are
        // unlocked and use the theme colour.
        if ((Boolean) this.getModel().getValue("allowip")) {
            this.getView().setEnable(false, BUTTON_ADD, BUTTON_DELETE);
            this.getView().setEnable(false, -1, "startip", "endip", "policytype", "iptype");
            setButtonStyle(BUTTON_ADD, "#999999", null);
            setButtonStyle(BUTTON_DELETE, "#999999", null);
        } else {
            this.getView().setEnable(true, BUTTON_ADD, BUTTON_DELETE);
            this.getView().setEnable(true, -1, "startip", "endip", "policytype", "iptype");
            setButtonStyle(BUTTON_ADD, "themeColor", null);
            setButtonStyle(BUTTON_DELETE, "themeColor", null);
        }
        // Sends the enable and style changes made above to the client.
        this.getView().updateView();
    }

    /**
     * Only non-empty colours go into the metadata map as "fc" or "bc". Every call here passes a
     * null backColor, so only the foreground colour changes.
     */
    private void setButtonStyle(String btnKey, String foreColor, String backColor) {
        Map<String, Object> params = new HashMap<>();
        if (StringUtil.isNotEmpty(foreColor)) {
            params.put("fc", foreColor);
        }
        if (StringUtil.isNotEmpty(backColor)) {
            params.put("bc", backColor);
        }
        this.getView().updateControlMetadata(btnKey, params);
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            // Clicks whose source is not a Button are ignored.
            if (!(evt.getSource() instanceof Button)) return;
            Button button = (Button) evt.getSource();
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entity_ssoip");
            DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
            if (BUTTON_ADD_SSOIP.equalsIgnoreCase(button.getKey())) {
                DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
                // Each new SSO IP row gets an id from the t_open_3rdapps_ssoip sequence at once.
                // The row is added straight to the collection, so updateEntryCache is needed to
                // make the model see it.
                dynamicObject.set("thirdipid1", DB.genLongId("t_open_3rdapps_ssoip"));
                entryEntity.add(dynamicObject);
                this.getModel().updateEntryCache(entryEntity);
                this.getView().updateView();
                return;
            }
            if (!BUTTON_DELETE_SSOIP.equalsIgnoreCase(button.getKey())) return;
            EntryGrid entryGrid = getControl("entity_ssoip");
            int[] selectRows = entryGrid.getSelectRows();
            // With no rows selected, a tip is shown and nothing is deleted.
            if (selectRows.length == 0) {
                this.getView().showTipNotification(ResManager.loadKDString("请选择要删除的行。", "AccessControlStrategyEditPlugin_1",
                        "bos-open-formplugin", new Object[0]));
                return;
            }
            this.getModel().deleteEntryRows("entity_ssoip", selectRows);
            this.getModel().updateEntryCache(entryEntity);
            this.getView().updateView();
        } catch (OpenApiException e) {
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        // Only the first change-set entry is read. Its row index matters only for the entry fields
        // startip and endip, not for allowip.
        int rowIndex = e.getChangeSet()[0].getRowIndex();
        try {
            //不验证客户端IP，则设置无效
            if ("allowip".equals(name)) {
                DynamicObjectCollection iplist = this.getModel().getEntryEntity("entryentity_ip");
                // Rows are picked only when both startip and endip are empty. The index is seq
                // minus one because seq counts from 1. For example, empty rows with seq 2 and 4
                // give the indexes [1, 3].
                List<Integer> deleteIndexList = iplist
                        .stream()
                        .filter(dy -> StringUtil.isEmpty(dy.getString("startip")) && StringUtil.isEmpty(dy.getString("endip")))
                        .map(dynamicObject -> dynamicObject.getInt("seq") - 1)
                        .collect(Collectors.toList());
                this.getModel().deleteEntryRows("entryentity_ip", deleteIndexList.stream().mapToInt(Integer::intValue).toArray());
                updateButtonEnable();
                return;
            }
            if ("startip".equals(name)) {
                // An id of 0 means the row has none yet. One is generated from TB_IPS the first
                // time startip is edited and is kept on later edits.
                Long id = (Long) this.getModel().getValue(THIRD_IP_ID, rowIndex);
                if (id == 0L) {
                    id = DB.genLongId(TB_IPS);
                    this.getModel().setValue(THIRD_IP_ID, id, rowIndex);
                }
                //如果是ipv6，要补全前导0
                String ipType = D.s(this.getModel().getValue("iptype", rowIndex));
                // Only IPv6 rows are rewritten, and only when the new value splits into exactly
                // eight colon-separated groups. For example, "fe80:0:0:0:0:0:0:1" has eight groups
                // and goes to getFullIpv6, while "fe80::1" splits into three groups and is left as
                // typed.
                if (IpTypeEnum.IPV6.getType().equals(ipType)) {
                    Object newValueObj = e.getChangeSet()[0].getNewValue();
                    String newValue = newValueObj == null ? null : newValueObj.toString();
                    if (StringUtil.isNotEmpty(newValue)) {
                        String[] ipv6Strings = newValue.split(":");
                        if (ipv6Strings.length != 8) {
                            return;
                        }
                        this.getModel().setValue("startip", IPWhiteListUtil.getFullIpv6(newValue), rowIndex);
                        return;
                    }
                }
                return;
            }
            // For endip, the same IPv6 check and rewrite is done as for startip, but no row id is
            // created.
            if (!"endip".equals(name)) return;
            String ipType = D.s(this.getModel().getValue("iptype", rowIndex));
            if (!IpTypeEnum.IPV6.getType().equals(ipType)) return;
            Object newValueObj = e.getChangeSet()[0].getNewValue();
            String newValue = newValueObj == null ? null : newValueObj.toString();
            // A null or empty new value leaves the field as it is.
            if (!StringUtil.isNotEmpty(newValue)) return;
            String[] ipv6Strings = newValue.split(":");
            if (ipv6Strings.length != 8) return;
            this.getModel().setValue("endip", IPWhiteListUtil.getFullIpv6(newValue), rowIndex);
        } catch (OpenApiException e1) {
            this.getView().showErrorNotification(e1.getMessage());
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        // The source is cast to AbstractOperate to read the operation key.
        AbstractOperate operate = (AbstractOperate) args.getSource();
        try {
            // Only confirm_ext is handled; any other operation goes ahead without action here. The
            // service builds the result from the model, the form caption becomes its title, and
            // then it is returned to the parent and this form closes.
            if ("confirm_ext".equals(operate.getOperateKey())) {
                FormShowParameter billShowParameter = this.getView().getFormShowParameter();
                String strategyCode = (String) billShowParameter.getCustomParam("strategycode");
                ThirdAppEditDto thirdAppEditDto = StrategyUpdateRouteService
                        .getStrategyUpdateService(strategyCode)
                        .confirm(this.getModel());
                thirdAppEditDto.setTitle(billShowParameter.getCaption());
                this.getView().returnDataToParent(thirdAppEditDto);
                this.getView().close();
            }
        } catch (OpenApiException e) {
            // If the service throws an OpenApiException, its message is shown, nothing is returned
            // to the parent, and the form stays open.
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // Whenever a child form opened from here closes, this form closes as well.
        super.closedCallBack(evt);
        this.getView().close();
    }
}
