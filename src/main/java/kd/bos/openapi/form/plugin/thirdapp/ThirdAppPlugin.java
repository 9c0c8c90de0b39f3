/*
 * Backs the edit form of a third-party application record, whose access settings are kept as rows
 * of a "strategy" card entry. When a record is created, it gets one access-token strategy row.
 * When a record with no strategy rows is shown, the rows are rebuilt from its older flag fields.
 * Clicking a card row stores that strategy's code, type id, type and name in the page cache. The
 * modify, describe and delete controls read those cached values, and StrategyUpdateRouteService
 * picks the service for that strategy code. Add and edit forms return a ThirdAppEditDto through
 * closedCallBack, which hands it to the same routed service to write into the model. Saving an
 * enabled, already stored record first asks for confirmation. The save operation is then checked
 * for enable/stop times and by StrategyValidateChain.
 */
package kd.bos.openapi.form.plugin.thirdapp;

import com.alibaba.fastjson.JSON;

import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.cardentry.CardEntry;
import kd.bos.form.container.Container;
import kd.bos.form.control.Vector;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.isc.util.dt.D;
import kd.bos.lang.Lang;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.constant.ApiErrorCode;
import kd.bos.openapi.common.constant.ResSystemType;
import kd.bos.openapi.common.exception.OpenApiException;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeCodeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.StrategyTypeEnum;
import kd.bos.openapi.form.plugin.thirdapp.entity.ThirdAppEditDto;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyUpdateRouteService;
import kd.bos.openapi.form.plugin.thirdapp.service.StrategyValidateChain;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * Also listens for row clicks on the strategy card entry. The class has only static constants, so
 * any state shared between events lives in the data model or the view's page cache.
 */
public class ThirdAppPlugin extends AbstractBasePlugIn implements RowClickEventListener {

    private static final Log log = LogFactory.getLog(ThirdAppPlugin.class);



    /**
     * The access-token secret field: addStrategy copies it into ACCESS_TOKEN_OLD, afterCopyData
     * clears it, and afterDoOperation caches it under KEY_HISSYSPD after a save.
     */
    public static final String KEY_SYSAUTH = "syspwd";

    public static final String KEY_PUBLICKEY = "publickey";

    /**
     * Page-cache key, not a model field; afterDoOperation writes the syspwd text under it each
     * time the save operation runs.
     */
    private static final String KEY_HISSYSPD = "hisSyspwd";

    public static final String KEY_SHOWSECRETKEY = "showsecretkey";

    public static final String KEY_BASEIC_STATUS = "basicstatus";

    public static final String SECURITYPUBLICKEY = "securitypublickey";

    public static final String KEY_JWT_TYPE = "jwt_type";

    public static final String BASESIGNCODEKEY = "basesigncode";

    public static final String JWTASYMMETIC = "jwtasymmetic";

    public static final String SIGNATURE_KEY = "signature_key";

    private static final String BTN_SAVE = "save";

    public static final String PWGFORMAT = "******";

    private static final String KEY_ENTRYENTITY = "entryentity";

    private static final String KEY_ENTRYENTITY_APISERVICE = "apiservice";

    /**
     * This field and LAST_STOP_TIME are compared in beforeDoOperation, and a save is cancelled
     * when the enable time is later than the stop time.
     */
    private static final String LAST_ENABLE_TIME = "lastenabletime";

    private static final String LAST_STOP_TIME = "laststoptime";

    public static final String AGENTUSERID = "agentuserid";

    public static final String AGENTUSER_ENTIRY = "entryentity_basicauth";

    /**
     * Same field key as BASESIGNCODEKEY, so both names address one model property.
     */
    public static final String AGENTUSER_SECRETKEY = "basesigncode";
    public static final String AGENTUSER_SECRETKEY_DISP = "secretkeydisp";

    public static final String SYSTAG = "systag";

    public static final String KEY_ISBASICAUTH = "isbasicauth";

    public static final String KEY_ALLOWALLAPI = "allowallapi";

    public static final String KEY_AGENTUSERID = "agentuserid";

    /**
     * Same text as BTN_ENABLE: here it names the model field read in beforeItemClick, while
     * BTN_ENABLE names the enable operation in afterDoOperation.
     */
    public static final String KEY_ENABLE = "enable";

    private static final String BTN_DISABLE = "disable";

    private static final String BTN_ENABLE = "enable";

    public static final String IS_SIGNATURE = "is_signature";

    public static final String KEY_SIGN_TYPE = "sign_type";

    public static final String DOWNLOADCERT = "downloadcert";

    private static final String FLEX_ADD_STRATEGY = "flexaddstrategy";

    /**
     * Close-callback id for the strategy selection form; closedCallBack does not branch on it, so
     * add and edit results are handled the same way.
     */
    private static final String CALLBACK_ADD_STRATEGY =  "callback_addstrategy";

    public static final String THIRD_ID = "thirdId";

    public static final String THIRD_APP_MODEL = "thirdAppModel";

    public static final String ENTITY_THIRD_APP = "third_app";

    public static final String ENTITY_SUB_STRATEGY ="strategy";

    public static final String CARD_FX_STRATEGY_DESC ="cardfxstrategydesc";

    /**
     * Close-callback id passed to FormOpener when a strategy edit form is opened.
     */
    public static final String STRATEGY_EDIT_CALLBACK = "strategy_edit_callback";

    public static final String MODIFY_STRATEGY ="vtmodify";

    public static final String DELETE_STRATEGY ="vtdelete";

    /**
     * Child control of each card row; updateDefault shows it only on the access-token row.
     */
    public static final String DEFAULT_STRATEGY_TAG ="isdefault";

    public static final String ENTITY_SUB_ENCRYPT ="enstrategyentity";

    public static final String ENCRYPT_APIID ="apiservice1";

    public static final String ENTITY_SUB_IPLIST ="entryentity_ip";

    public static final String ALLOW_IP ="allowip";

    public static final String IS_AGENCY_USER ="isagencyuser";
    public static final String AGENCY_USER ="agencyuser";

    /**
     * Custom parameter holding a map from each existing strategy number to TRUE, so the selection
     * form knows what is already added.
     */
    public static final String SELECTED_STRATEGY ="selectedStrategy";
    /**
     * Page-cache flag read by showStrategyEditPage; only the value "1" turns on the certificate
     * download in the DTO.
     */
    public static final String IS_SHOW_DOWNLOAD_CERT ="isShowDownloadCert";

    public static final String CONFIRM_EXT = "confirm_ext";
    /**
     * Receives the current syspwd value whenever addStrategy adds a strategy whose enum type is
     * "1".
     */
    public static final String ACCESS_TOKEN_OLD = "accesstoken_old";

    public static final String KEY_ENCRYPT_ALL_API = "encryptallapi";
    public static final String KEY_ENCRYPTION = "apiencryption";

    public static final String IP_LIST_START = "startip";
    public static final String IP_LIST_END = "endip";

    public static final String POLICY_TYPE = "policytype";
    public static final String IP_TYPE = "iptype";

    public static final String ENABLE_IS_DIGEST = "is_digest";

    public static final String KEY_NUMBER = "number";

    public static final String KEY_BASIC_TYPE = "type";

    public static final String ENTITY_SSOIP = "entity_ssoip";
    public static final String DOMAIN_IP = "domain_ip";

    public static final String KEY_AUTH_PLUGIN_ENABLE = "authpluginenable";

    public static final String KEY_IS_ENHANCE_TOKEN = "isenhancetoken";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Container addStrategy = this.getView().getControl(FLEX_ADD_STRATEGY);
        addStrategy.addClickListener(this);
        BasedataEdit control = this.getControl(KEY_ENTRYENTITY_APISERVICE);
        // Runs just before the API service selection list opens. It collects the ids of every
        // row's chosen service, including the row being edited. For example, if rows hold services
        // 10 and 20, both are filtered out of the list, and so are services whose enable field is
        // "0".
        control.addBeforeF7SelectListener(event -> {
            ListShowParameter parameter = (ListShowParameter)event.getFormShowParameter();
            DynamicObjectCollection entryentity = getView().getModel().getEntryEntity(KEY_ENTRYENTITY);
            List<Object> pks = new ArrayList<>(16);
            // exclude api services already chosen in other rows
            for (DynamicObject object : entryentity) {
                Object apiservice = object.get(KEY_ENTRYENTITY_APISERVICE);
                if (apiservice != null) {
                    pks.add(((DynamicObject)apiservice).getPkValue());
                }
            }
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", pks.toArray()).and(new QFilter("enable", "!=", "0")));
        });
        // Toolbar "tbmain" item clicks go to itemClick and beforeItemClick.
        this.addItemClickListeners(new String[]{"tbmain"});
        CardEntry cardEntry = getView().getControl(ENTITY_SUB_STRATEGY);
        // Row clicks on the strategy cards reach entryRowClick, which fills the page-cache keys
        // that the modify and delete handlers depend on.
        cardEntry.addRowClickListener(this);
        // The description panel and both icon controls share click(), which tells them apart by
        // control type and key.
        Container strategyDesc = this.getView().getControl(CARD_FX_STRATEGY_DESC);
        strategyDesc.addClickListener(this);
        Vector vtModify = this.getView().getControl(MODIFY_STRATEGY);
        vtModify.addClickListener(this);

        Vector vtDelete = this.getView().getControl(DELETE_STRATEGY);
        vtDelete.addClickListener(this);
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        super.beforeItemClick(evt);
        if (StringUtils.equals("bar_save", evt.getItemKey()) && this.isSave() && this.getModel().getValue(KEY_ENABLE).equals("1")) {
            this.getView().showConfirm(ResManager.loadKDString("修改第三方应用信息可能影响外部系统调用接口，请确认是否修改？", "OpenApi3rdappsPlugin_23",
                    "bos-open-formplugin", new Object[0]), MessageBoxOptions.YesNo, new ConfirmCallBackListener("saveThirdApp"));
            evt.setCancel(true);
        }

    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        DynamicObjectCollection strategyList = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        if (strategyList.isEmpty()) {
            DynamicObjectCollection entryEntity = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
            DynamicObjectType dynamicObjectType = entryEntity.getDynamicObjectType();
            DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
            // Both the raw id property and the loaded strategy type object are set, so the row
            // carries the id even before the loaded object is read.
            dynamicObject.set("strategytypeid_id", StrategyTypeCodeEnum.ACCESS_TOKEN.getId());
            dynamicObject.set("seq", 1);
            DynamicObject strategyType = BusinessDataServiceHelper.loadSingle(StrategyTypeCodeEnum.ACCESS_TOKEN.getId(), "access_strategy_type");
            dynamicObject.set("strategytypeid", strategyType);
            entryEntity.add(dynamicObject);
            // The row was added straight to the collection, so the entry cache must be refreshed
            // for the view to see it.
            this.getModel().updateEntryCache(entryEntity);
        }
        this.getModel().setValue(KEY_IS_ENHANCE_TOKEN, true);
        long currUserId = RequestContext.get().getCurrUserId();
        DynamicObjectCollection agencyuser = new DynamicObjectCollection();
        // The user is loaded with the bos_user type, and the single-element collection replaces
        // whatever agencyuser held.
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("bos_user");
        DynamicObject currUser = BusinessDataServiceHelper.loadSingle(currUserId, type);
        agencyuser.add(currUser);
        this.getModel().setValue(AGENCY_USER, agencyuser);


    }

    @Override
    public void afterLoadData(EventObject e) {
        super.afterLoadData(e);
        this.isAllowEdit();
    }

    /**
     * Re-applies the form's edit state. It first re-enables the save button, panels and strategy
     * controls and shows the add-strategy card. The number field is then editable only while the
     * id is 0 (not yet stored). Preset records also lock the allow-all-API switch and the API
     * service rows. Runs after load and after a successful enable, disable or save.
     */
    private void isAllowEdit() {
        this.getView().setEnable(Boolean.TRUE, new String[]{"bar_save", "conentpanel", "strategy", "advstrategy", "cardentrystrategymain", FLEX_ADD_STRATEGY});
        this.getView().setVisible(Boolean.TRUE, new String[]{"cardaddstrategy"});
        Long thirdId = D.l(this.getModel().getValue("id"));
        if (thirdId == 0L) {
            this.getView().setEnable(Boolean.TRUE, new String[]{KEY_NUMBER});
        } else {
            this.getView().setEnable(Boolean.FALSE, new String[]{KEY_NUMBER});
        }
        Boolean isPreset = (Boolean)this.getModel().getValue("is_preset");
        if (isPreset) {
            this.getView().setEnable(Boolean.FALSE, new String[]{KEY_ALLOWALLAPI, "addrow", "deleterow", KEY_ENTRYENTITY});
        }
        this.getModel().updateCache();
        this.getView().updateView();
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        Long thirdId = D.l(this.getModel().getValue("id"));
        if (thirdId == 0L) {
            this.getView().setVisible(Boolean.FALSE, new String[]{"bar_getaccesstoken"});
        } else {
            this.getView().setVisible(Boolean.TRUE, new String[]{"bar_getaccesstoken"});
        }
        updateAgenceUserVisiable();

        // With no strategy rows, the rows are rebuilt from flag fields. Access token is always
        // added, then digest, basic and signature auth per their flags. Under signature,
        // apiencryption 1 adds AES, 2 adds SM4, and any other value adds none. IP policy is added
        // when allowip is set or the IP list has rows. Example: signature on, apiencryption 2,
        // allowip off and no IPs gives access token, signature and SM4.
        DynamicObjectCollection strategyCollections = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        if (strategyCollections.isEmpty()) {
            addStrategy(strategyCollections, StrategyTypeCodeEnum.ACCESS_TOKEN);
            Boolean isDigestAuthEnable = D.x(this.getModel().getValue(ENABLE_IS_DIGEST));
            if (isDigestAuthEnable) {
                addStrategy(strategyCollections, StrategyTypeCodeEnum.DIGEST_AUTH);
            }
            Boolean isBasicAuthEnable = D.x(this.getModel().getValue(ThirdAppPlugin.KEY_ISBASICAUTH));
            if(isBasicAuthEnable) {
                addStrategy(strategyCollections, StrategyTypeCodeEnum.BASIC_AUTH);
            }
            Boolean isSignAuthEnable = D.x(this.getModel().getValue(ThirdAppPlugin.IS_SIGNATURE));
            if(isSignAuthEnable) {
                addStrategy(strategyCollections, StrategyTypeCodeEnum.SIGN_AUTH);
                Long encryption = D.l(this.getModel().getValue(KEY_ENCRYPTION));
                if(1 == encryption) {
                    addStrategy(strategyCollections, StrategyTypeCodeEnum.ENCRYPT_AES);
                } else if (2==encryption) {
                    addStrategy(strategyCollections, StrategyTypeCodeEnum.ENCRYPT_SM4);
                }
            }

            Boolean isAllowAllIp = D.x(this.getModel().getValue(ALLOW_IP));
            DynamicObjectCollection ipList = this.getModel().getEntryEntity(ENTITY_SUB_IPLIST);
            if(isAllowAllIp || !ipList.isEmpty()) {
                addStrategy(strategyCollections, StrategyTypeCodeEnum.IP_POLICY);
            }

            // addStrategy only appends to the collection, so the cache and view are refreshed once
            // after all rows are added.
            this.getModel().updateEntryCache(strategyCollections);
            this.getView().updateView();
        }
        // Runs on every bind, not only after a rebuild, so the default tag and delete state always
        // match the current rows.
        updateDefault();
    }

    /**
     * Walks the cards by index and compares each row's strategy type id with ACCESS_TOKEN. That
     * row shows the default tag and has its delete icon disabled; every other row hides the tag
     * and enables delete. The access-token strategy therefore cannot be deleted from its card.
     */
    private void updateDefault() {
        DynamicObjectCollection strategyCollections = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        CardEntry entry = getView().getControl(ENTITY_SUB_STRATEGY);
        int total = strategyCollections.size();
        for (int i = 0; i < total; i ++) {
            Long strategyTypeId = strategyCollections.get(i).getLong("strategytypeid.id");
            if (StrategyTypeCodeEnum.ACCESS_TOKEN.getId().equals(strategyTypeId)) {
                entry.setChildVisible(true, i, new String[] {DEFAULT_STRATEGY_TAG});
                entry.setChildEnable(false, i, new String[] {DELETE_STRATEGY});
            } else {
                entry.setChildVisible(false, i, new String[] {DEFAULT_STRATEGY_TAG});
                entry.setChildEnable(true, i, new String[] {DELETE_STRATEGY});
            }
        }
    }

    /**
     * Appends one row typed by the given enum, loading its access_strategy_type object by id.
     * Callers must refresh the entry cache themselves. A strategy whose enum type is "1" also
     * snapshots syspwd into accesstoken_old.
     */
    private void addStrategy(DynamicObjectCollection strategyCollections, StrategyTypeCodeEnum strategyTypeCodeEnum) {
        DynamicObjectType dynamicObjectType = strategyCollections.getDynamicObjectType();
        DynamicObject dynamicObject = new DynamicObject(dynamicObjectType);
        dynamicObject.set("strategytypeid", BusinessDataServiceHelper.loadSingle( strategyTypeCodeEnum.getId(), "access_strategy_type"));
        strategyCollections.add(dynamicObject);
        if("1".equalsIgnoreCase(strategyTypeCodeEnum.getType())) {
            this.getModel().setValue(ACCESS_TOKEN_OLD, this.getModel().getValue(KEY_SYSAUTH));
        }
    }



    @Override
    public void afterCopyData(EventObject e) {
        this.getModel().setValue(KEY_SYSAUTH, "");
        this.getModel().setValue(KEY_PUBLICKEY, "");
        this.getModel().setValue(SECURITYPUBLICKEY, "");
        this.getModel().setValue(SIGNATURE_KEY, "");
        this.getModel().setValue(IS_SIGNATURE, "0");
        this.getModel().setValue(KEY_ISBASICAUTH, "0");
        this.getModel().setValue(ENABLE_IS_DIGEST, "0");
        this.getModel().setValue(JWTASYMMETIC, "0");
        this.getModel().setValue(KEY_AUTH_PLUGIN_ENABLE, "0");
        this.getModel().deleteEntryData(AGENTUSER_ENTIRY);

        // Strategy rows that hold credentials are removed: digest, API extension, basic,
        // signature, SM4 and AES. Other rows such as access token and IP policy stay.
        DynamicObjectCollection strategyList = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        if(!strategyList.isEmpty()) {
            List<Integer> credentialStrategyRows = strategyList.stream().filter(strategyRow -> {
                Long strategryId = strategyRow.getLong("strategytypeid.id");
                return StrategyTypeCodeEnum.DIGEST_AUTH.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.API_AUTH_EXT.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.BASIC_AUTH.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.SIGN_AUTH.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.ENCRYPT_SM4.getId().equals(strategryId)
                        || StrategyTypeCodeEnum.ENCRYPT_AES.getId().equals(strategryId);
                    })
            .map(dynamicObject -> dynamicObject.getInt("seq") - 1)
            .collect(Collectors.toList());
            this.getModel().deleteEntryRows(ENTITY_SUB_STRATEGY, credentialStrategyRows.stream().mapToInt(Integer::intValue).toArray());

        }
    }

    @Override
    public void beforeClosed(BeforeClosedEvent e) {
        super.beforeClosed(e);
        e.setCheckDataChange(false);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        try {
            if (evt.getSource() instanceof Container) {
                Container opStrategy = (Container) evt.getSource();
                if (FLEX_ADD_STRATEGY.equalsIgnoreCase(opStrategy.getKey())) {
                    showStrategyAddPage();
                } else if (CARD_FX_STRATEGY_DESC.equalsIgnoreCase(opStrategy.getKey())) {
                    showStrategyEditPage();
                }
            } else if (evt.getSource() instanceof Vector) {
                Vector vector = (Vector) evt.getSource();
                if (MODIFY_STRATEGY.equalsIgnoreCase(vector.getKey())) {
                    showStrategyEditPage();
                } else if (DELETE_STRATEGY.equalsIgnoreCase(vector.getKey())) {
                    deleteStrategyEditPage();
                }
            }
        } catch (OpenApiException e) {
            getView().showErrorNotification(e.getMessage()) ;
        }
    }

    /**
     * Opens the modal select_strategy form. The record id is passed only when it is non-zero, plus
     * the map of existing strategy numbers. For example, rows numbered "1" and "5" give {"1":
     * true, "5": true}. Its result returns through closedCallBack.
     */
    private void showStrategyAddPage() {
        Long thirdId = (Long) this.getModel().getValue("id");
        Map<String, Object> params = new HashMap<>();
        if (thirdId != null && thirdId != 0L) {
            params.put(THIRD_ID, thirdId);
        }
        DynamicObjectCollection strategies = this.getModel().getEntryEntity(ENTITY_SUB_STRATEGY);
        Map<String, Boolean> existingStrategies = new HashMap<>();
        if (CollectionUtil.isNotEmpty(strategies)) {
            strategies.forEach(data -> {
                existingStrategies.put(data.getString("strategytypeid.number"), Boolean.TRUE);
            });

        }
        params.put(SELECTED_STRATEGY, existingStrategies);
        FormShowParameter showParameter = new FormShowParameter();
        showParameter.setCustomParams(params);
        showParameter.setFormId("select_strategy");
        showParameter.setCaption(ResManager.loadKDString("添加策略", "ThirdAppPlugin_0", ResSystemType.FORM_PLUGIN.getType()));
        showParameter.getOpenStyle().setShowType(ShowType.Modal);
        CloseCallBack closeCallBack = new CloseCallBack(this, CALLBACK_ADD_STRATEGY);
        showParameter.setCloseCallBack(closeCallBack);
        getView().showForm(showParameter);
    }

    /**
     * Uses the strategy last stored by entryRowClick, so it acts on the most recently clicked
     * card. The form is chosen by strategy type: auth and any unmatched type open access_strategy,
     * encrypt opens encrypt_strategy_edit, and access control opens acesscl_strategy_edit.
     */
    private void showStrategyEditPage() {
        Long thirdId = (Long) this.getModel().getValue("id");

        String type = this.getView().getPageCache().get("strategytypetype");
        String  page = "access_strategy";
        if (StrategyTypeEnum.AUTH.getType().equals(type)) {
            page = "access_strategy";
        } else if (StrategyTypeEnum.ENCRYPT.getType().equals(type)) {
            page = "encrypt_strategy_edit";
        } else if (StrategyTypeEnum.ACCESSCONTROL.getType().equals(type)) {
            page = "acesscl_strategy_edit";
        }
        Map<String, Object> param = new HashMap<>(2);
        String strategyCode = this.getView().getPageCache().get("strategycode");
        param.put("strategycode", strategyCode);
        param.put(THIRD_ID, thirdId);
        ThirdAppEditDto thirdAppDto = new ThirdAppEditDto();
        thirdAppDto.setId(thirdId);
        thirdAppDto.setShowDownloadCert("1".equals(this.getPageCache().get(IS_SHOW_DOWNLOAD_CERT)));
        thirdAppDto.setStrategyType(type);
        thirdAppDto.setStrategyCode(strategyCode);
        // The type id was cached as a string by entryRowClick and is parsed back to a Long here
        // and again for the parameters below.
        thirdAppDto.setStrategyId(Long.valueOf(this.getView().getPageCache().get("strategytypeid")));
        thirdAppDto.setIsNew("0");
        // The service routed by strategy code fills the DTO from the current model before it is
        // serialized to JSON for the edit form.
        StrategyUpdateRouteService.getStrategyUpdateService(strategyCode).init(this.getModel(), thirdAppDto);

        param.put(THIRD_APP_MODEL, JSON.toJSONString(thirdAppDto));
        param.put("strategytypeid", Long.valueOf(this.getView().getPageCache().get("strategytypeid")) );
        param.put("isnew", "0");
        FormShowParameter editShowParameter = FormOpener.getFormShowParameter(this, page
                ,this.getView().getPageCache().get("strategyname"), param, STRATEGY_EDIT_CALLBACK);
        editShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        // Strategy codes "1", "4" and "5" get a fixed 554 by 332 dialog; other codes keep the
        // default size.
        if ("1".equals(strategyCode)
            || "4".equals(strategyCode)
            || "5".equals(strategyCode)) {

            StyleCss css = new StyleCss();
            css.setWidth("554");
            css.setHeight("332");
            editShowParameter.getOpenStyle().setInlineStyleCss(css);
        }
        getView().showForm(editShowParameter);
    }

    /**
     * Lets the service routed by the cached strategy code remove that strategy from the model.
     * updateDefault then runs again because row indexes shift after a deletion.
     */
    private void deleteStrategyEditPage() {
        String strategyCode = this.getView().getPageCache().get("strategycode");
        StrategyUpdateRouteService.getStrategyUpdateService(strategyCode)
                .delete(this.getModel(), this.getView().getPageCache().get("strategytypeid"));
        updateDefault();
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        evt.getActionId();
        ThirdAppEditDto returnData = (ThirdAppEditDto)evt.getReturnData();
        if (returnData == null) {
            return;
        }

        // For strategy code "5", a notification is shown when the encryption entry is still empty.
        if("5".equals(returnData.getStrategyCode())) {
            DynamicObjectCollection encryptCollection = this.getModel().getEntryEntity(ENTITY_SUB_ENCRYPT);
            if (encryptCollection.isEmpty()) {
                this.getView().showSuccessNotification(ResManager.loadKDString("签名认证已增加，请配置加密策略。", "ThirdAppPlugin_7",
                        "bos-open-formplugin", new Object[0]));
            }
        }
        // For strategy code "4", a cautionary tip is shown every time the form returns data.
        if ("4".equals(returnData.getStrategyCode())) {
            this.getView().showTipNotification(ResManager.loadKDString("由于基本认证安全性较低，请谨慎保管基本认证密钥，并自行承担该认证方式可能导致的数据泄露风险！", "OpenApi3rdappsPlugin_27",
                    "bos-open-formplugin", new Object[0]));
        }

        // The routed service writes the returned DTO into the model; the cache and view are then
        // refreshed so the cards show the change.
        StrategyUpdateRouteService.getStrategyUpdateService(returnData.getStrategyCode())
                .updateModel(this.getModel(), returnData);

        this.getModel().updateCache();
        this.getView().updateView();
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);
        try {
            if ("bar_getaccesstoken".equals(evt.getItemKey())) {
                Boolean isEnhanceToken = D.x(getModel().getValue(KEY_IS_ENHANCE_TOKEN));
                Long thirdAppId = D.l(getModel().getValue("id"));

                if (thirdAppId == null || thirdAppId == 0) {
                    throw new OpenApiException(ApiErrorCode.Data_Invalid, ResManager.loadKDString("请先执行保存操作。",
                            "OpenApi3rdappsPlugin_3", "bos-open-formplugin", new Object[0]), new Object[0]);
                }
                String thirdAppNum = D.s(getModel().getValue(KEY_NUMBER));

                Map<String, Object> params = new HashMap<>(5);
                params.put("isEnhanceToken", isEnhanceToken);
                params.put("client_id", thirdAppNum);

                String agentUserId = RequestContext.get().getCurrUserId() + "";
                if (this.getModel().getValue(ThirdAppPlugin.AGENCY_USER) != null && ((MulBasedataDynamicObjectCollection) this.getModel().getValue(ThirdAppPlugin.AGENCY_USER)).size() > 0) {
                    MulBasedataDynamicObjectCollection agencyUsers = (MulBasedataDynamicObjectCollection) this.getModel().getValue(ThirdAppPlugin.AGENCY_USER);
                    agentUserId = agencyUsers.get(0).getLong("fbasedataid_id") + "";
                }
                params.put("userId", agentUserId);

                FormShowParameter formShowParameter = new FormShowParameter();
                formShowParameter.setFormId("getaccesstoken");
                formShowParameter.setCustomParams(params);
                formShowParameter.getOpenStyle().setShowType(ShowType.Modal);

                if (isEnhanceToken) {
                    StyleCss css = new StyleCss();
                    css.setWidth("600");
                    css.setHeight("445");
                    formShowParameter.getOpenStyle().setInlineStyleCss(css);
                }
                this.getView().showForm(formShowParameter);
            }
        } catch (OpenApiException e) {
            getView().showErrorNotification(e.getMessage()) ;
        }
    }

    @Override
    public void entryRowClick(RowClickEvent evt) {
        RowClickEventListener.super.entryRowDoubleClick(evt);
        CardEntry cardEntry = (CardEntry)evt.getSource();
        if(StringUtils.equals(ENTITY_SUB_STRATEGY, cardEntry.getKey())) {
            int[] selectRows = cardEntry.getSelectRows();
            DynamicObject selectStrategyType = cardEntry.getEntryData().getDataEntitys()[selectRows[0]];
            this.getView().getPageCache().put("strategycode", (String)selectStrategyType.get("strategytypeid.number"));
            this.getView().getPageCache().put("strategytypeid", ((Long)selectStrategyType.get("strategytypeid.id")).toString());
            this.getView().getPageCache().put("strategytypetype", (String)selectStrategyType.get("strategytypeid.type"));
            this.getView().getPageCache().put("strategyname", (String)selectStrategyType.get("strategytypeid.name." + Lang.get().name()));
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();

        try {
            if (!BTN_SAVE.equals(operate.getOperateKey())) {
                return;
            }

            Date enableTime = (Date)this.getModel().getValue(LAST_ENABLE_TIME);
            Date stopTime = (Date)this.getModel().getValue(LAST_STOP_TIME);
            if (enableTime != null && stopTime != null && enableTime.after(stopTime)) {
                this.getView().showErrorNotification(ResManager.loadKDString("系统最后启用时间必须小于系统最后停止时间。", "OpenApi3rdappsPlugin_1",
                              "bos-open-formplugin", new Object[0]));
                args.setCancel(true);
                return;
            }

            this.getModel().setValue("issave", "1");
            StrategyValidateChain.getInstance().validate(this.getModel());

        } catch (KDBizException | OpenApiException e) {
            args.setCancel(true);
            this.getView().showErrorNotification(e.getMessage());
        }
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        String name = e.getProperty().getName();
        if(AGENCY_USER.equals(name)) {
            updateBasicAuthStatus(e);
        } else if (IS_AGENCY_USER.equals(name)) {
            updateBasicAuthStatus(e);
            updateAgenceUserVisiable();
        }
    }

    /**
     * Shows the agency user field only while the isagencyuser checkbox is set.
     */
    private void updateAgenceUserVisiable() {
        Boolean checkAgency = (Boolean) this.getModel().getValue(IS_AGENCY_USER);
        if(checkAgency) {
            this.getView().setVisible( Boolean.TRUE, new String[]{AGENCY_USER});
        } else {
            this.getView().setVisible( Boolean.FALSE, new String[]{AGENCY_USER});
        }
    }

    /**
     * Only acts while the agency checkbox is set; unchecking it leaves basic-auth rows and their
     * status untouched. The ids of the current agency users are collected into a map. Each
     * basic-auth row gets status "1" if its agent user is in the map, else "0". AtomicBoolean lets
     * the lambda record whether any status flipped.
     */
    private void updateBasicAuthStatus(PropertyChangedArgs e) {
        Boolean checkAgency = (Boolean) this.getModel().getValue(IS_AGENCY_USER);
        AtomicBoolean isChange = new AtomicBoolean(false);
        if(checkAgency) {
           MulBasedataDynamicObjectCollection agencyUsers = (MulBasedataDynamicObjectCollection) this.getModel().getValue(AGENCY_USER);

           Map<Long, Integer> agencyUserMap = new HashMap<>();
           if (agencyUsers != null) {
               agencyUsers.forEach(dynamicObject -> {
                   agencyUserMap.put(dynamicObject.getLong("fbasedataid.id"), 1);
               });
           }

            // basic auth rows are enabled only for users that are still agency users
            DynamicObjectCollection basicAuthRows = this.getModel().getEntryEntity(AGENTUSER_ENTIRY);
            basicAuthRows.forEach(dynamicObject -> {
               Integer result = agencyUserMap.get(dynamicObject.getLong("agentuserid.id"));
               Boolean oldStatus = D.x(dynamicObject.getString(KEY_BASEIC_STATUS));

               // Example: agency users {A}, rows A with status 0 and B with status 1. A becomes
               // "1", B becomes "0", and both changes trigger the tip below.
               if (result != null && result == 1) {
                   dynamicObject.set(KEY_BASEIC_STATUS, "1");
                   if(!oldStatus) {
                       isChange.set(true);
                   }
               } else {
                   dynamicObject.set(KEY_BASEIC_STATUS, "0");
                   if(oldStatus) {
                       isChange.set(true);
                   }
               }
            });
        }

        if(isChange.get()) {
            this.getView().showTipNotification(ResManager.loadKDString("基本认证的代理用户状态有变化，请检查。", "ThirdAppPlugin_6",
                    "bos-open-formplugin", new Object[0]));
        }
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        AbstractOperate operate = (AbstractOperate)args.getSource();

        if (BTN_ENABLE.equals(operate.getOperateKey()) || BTN_DISABLE.equals(operate.getOperateKey())) {
            if (args.getOperationResult().isSuccess()) {
                this.isAllowEdit();
            }
        } else if (BTN_SAVE.equals(operate.getOperateKey())) {

            this.getPageCache().put(KEY_HISSYSPD, this.getModel().getValue(KEY_SYSAUTH).toString());
            if (args.getOperationResult().isSuccess()) {
                this.isAllowEdit();
            }
        }
    }
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        super.confirmCallBack(event);
        if (event.getCallBackId().equals("saveThirdApp") && event.getResult() == MessageBoxResult.Yes) {
                this.getView().invokeOperation(BTN_SAVE, OperateOption.create());
        }
    }

    /**
     * True once the record has a non-zero id, meaning it has been stored; id 0 means a new record
     * and returns false.
     */
    private boolean isSave(){
        String resourceThirdId = ((Long)this.getModel().getValue("id")).toString();
        if ("0".equals(resourceThirdId) || resourceThirdId == null) {
            return false;
        }

        return true;
    }



}
