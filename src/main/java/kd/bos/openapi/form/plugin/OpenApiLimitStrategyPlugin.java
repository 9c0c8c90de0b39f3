/*
 * Edits an API rate-limit strategy whose rows each name either a third-party app or an API,
 * depending on the limit type. Changing the type decides which row columns show and clears all
 * rows. Picking an app or API fills that row's resource id, built from the account id. Save is
 * cancelled unless the breaker switch is on, the statistics interval is 1 or a multiple of 10, and
 * no other strategy already holds an anonymous type or any of these resources. After a successful
 * save, the row snapshot kept in the page cache goes with the strategy id to an asynchronous
 * flow-rule update, and the snapshot is then taken again.
 */
package kd.bos.openapi.form.plugin;

import com.google.common.base.Joiner;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.AbstractBasePlugIn;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.govern.GovernConfigs;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.limit.LimitFlowRuleConfigUtil;
import kd.bos.openapi.common.util.ApiDataUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DataUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;

/**
 * @description: open api 平台Api限流策略
 */
public class OpenApiLimitStrategyPlugin extends AbstractBasePlugIn{

    private static final Log log = LogFactory.getLog(OpenApiLimitStrategyPlugin.class);
    public static final String LIMITTYPE = "resourcetype";
    public static final String LIMITENTRYENTITY = "limitentryentity";
	public static final String KEY_THIRD = "third";
	public static final String KEY_THIRDNAME = "thirdname";
	public static final String KEY_API = "api";
	public static final String KEY_APINAME = "apiname";
	public static final String KEY_APIURL = "apiurl";
	public static final String LIMIT_DETAIL = "advconap";
	public static final String SAVE ="save";
	public static final String DEFAULT ="default";
	public static final String RESOURCE = "resource";
	public static final String APP_NAME = "appname";
	public static final String LIMIT_APP = "limitapp";
	public static final String KEY_ID = "Id";
    public static final String KEY_SEQ = "seq";
    public static final String STATINERVAL = "statinterval";
    /**
     * Page-cache key for the rows as they stood at load or at the last save, in the form built by
     * updateChangeBeforeData.
     */
    public static final String RULE_DETAIL_SAVE_BEFORE = "RULE_DETAIL_SAVE_BEFORE";

    /**
     * Entity queried to find other strategies that already hold a resource or the anonymous type.
     */
    public static final String OPENAPI_LIMIT_STRATEGY = "openapi_limit_strategy";
	
    
    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BasedataEdit control = this.getControl(KEY_API);
        // When the API picker opens, it lists only APIs not chosen in any row, the current row
        // included, and whose enable value is not "0".
        control.addBeforeF7SelectListener(beforeF7Event -> {
            ListShowParameter parameter = (ListShowParameter) beforeF7Event.getFormShowParameter();
            //过滤已选择的API及禁用的API
        	List<Object> apiPks = new ArrayList<>(16);
        	DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity(LIMITENTRYENTITY);
        	for (DynamicObject object : entryentity) {
        		DynamicObject apiservice = object.getDynamicObject(KEY_API);
				if (apiservice != null) {
					apiPks.add(apiservice.getPkValue());
				}
            }
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", apiPks.toArray()).and(new QFilter("enable", "!=", "0")));
        });
        
        BasedataEdit thirdControl = this.getControl(KEY_THIRD);
        // Same filtering for the third-party app picker: apps already chosen in any row, and
        // disabled ones, are left out.
        thirdControl.addBeforeF7SelectListener(beforeF7Event -> {
            ListShowParameter parameter = (ListShowParameter) beforeF7Event.getFormShowParameter();
            //过滤已选择的第三方应用及禁用的第三方应用
            List<Object> thirdPks = new ArrayList<>(16);
            DynamicObjectCollection entryentity = this.getView().getModel().getEntryEntity(LIMITENTRYENTITY);
        	for (DynamicObject object : entryentity) {
        		DynamicObject third = object.getDynamicObject(KEY_THIRD);
				if (third != null) {
					thirdPks.add(third.getPkValue());
				}
            }
            parameter.getListFilterParameter().setFilter(new QFilter("id", "not in", thirdPks.toArray()).and(new QFilter("enable", "!=", "0")));
        });
    }

    @Override
    public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		// A new strategy starts with the API columns hidden, until a type change calls
		// setFieldVisibleByLimitType.
		this.getView().setVisible(false, new String[] { KEY_API, KEY_APINAME, KEY_APIURL });
	}


    /**
     * Stores the current rows in the page cache as comma-joined "id@resource" pairs, for example
     * "11@resA,12@resB". The id is the third-party app's for type "0", the API's for other types,
     * and the literal "0" for type "2". With no rows the snapshot is removed, so no earlier one
     * stays.
     */
    private void updateChangeBeforeData(){
		String resourceType = getModel().getDataEntity().getString(LIMITTYPE);
    	DynamicObjectCollection dynamicObjectCollection = getModel().getDataEntity().getDynamicObjectCollection(LIMITENTRYENTITY);
		if(dynamicObjectCollection!=null && !dynamicObjectCollection.isEmpty()){
			List<String> ruleDetailIdList = new ArrayList<>();
			dynamicObjectCollection.forEach(dynamicObject -> {
				if("2".equalsIgnoreCase(resourceType)){
					ruleDetailIdList.add("0" + "@" + dynamicObject.getString(RESOURCE));
				}else {
					Long ruleDetailId = dynamicObject.getLong("0".equalsIgnoreCase(resourceType) ? KEY_THIRD + ".id" : KEY_API + ".id");
					ruleDetailIdList.add(ruleDetailId + "@" + dynamicObject.getString(RESOURCE));
				}
			});
			this.getPageCache().put(RULE_DETAIL_SAVE_BEFORE, Joiner.on(",").join(ruleDetailIdList));
		}else {
			this.getPageCache().remove(RULE_DETAIL_SAVE_BEFORE);
		}
	}

	@Override
	public void afterLoadData(EventObject e) {
        //加载后限流类型不可修改
        this.getView().setEnable(false, LIMITTYPE);
		// The loaded type must not be null, because setFieldVisibleByLimitType calls equals on it.
		String limitType= (String)getModel().getValue(LIMITTYPE);

		this.setFieldVisibleByLimitType(limitType);
		// The snapshot is taken right after load, so the first save can hand the pre-edit rows to
		// the flow-rule update.
		updateChangeBeforeData();
	}

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        // Shows the global breaker switch as "1" or "0"; beforeDoOperation checks the same switch
        // before saving.
        getModel().setValue("flowcontrolenable", GovernConfigs.getBreakerEnable() ? "1" : "0");
    }

    @Override
	public void beforeClosed(BeforeClosedEvent e) {
		super.beforeClosed(e);
		//关闭时不检查数据变更
		e.setCheckDataChange(false);
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String propertyName = e.getProperty().getName();
		// Only the first change in the set is read, so a batch change handles just its first row.
		ChangeData changeData = e.getChangeSet()[0];
		String newValue = DataUtil.s(changeData.getNewValue());
		if (LIMITTYPE.equals(propertyName)) {
			// Existing rows hold ids of the other kind, so a type change deletes them all before
			// the columns are switched.
			getModel().deleteEntryData(LIMITENTRYENTITY);
			setFieldVisibleByLimitType(newValue);
		} else if (KEY_THIRD.equals(propertyName)) {
			// 选择第三方应用，设置对应的限流资源
			DynamicObject third = (DynamicObject) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (third != null) {
				// A cleared reference (null) leaves the row's resource as it was.
				updateModel(true, third.getString("Id"), rowIndex);
			}
		} else if (KEY_API.equals(propertyName)) {
			// 选择API接口，设置对应的限流资源
			DynamicObject api = (DynamicObject) e.getChangeSet()[0].getNewValue();
			int rowIndex = e.getChangeSet()[0].getRowIndex();
			if (api != null) {
				updateModel(false, api.getString("Id"), rowIndex);
			}
		}
	}

	private void updateModel(boolean isThirdApp, String thirdIdOrApiId, int seq) {
		String accountId = RequestContext.get().getAccountId();
		// The resource is written to the given row, built from the account id and either the app
		// id or the API id. The two names below are set to "default" without a row index.
		getModel().setValue(RESOURCE, isThirdApp ? ApiDataUtil.getResLimitResId(accountId, thirdIdOrApiId)
				: ApiDataUtil.getApiResLimitResId(accountId, thirdIdOrApiId), seq);
		getModel().setValue(APP_NAME, DEFAULT);
		getModel().setValue(LIMIT_APP, DEFAULT);
	}

	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		Object obj = args.getSource();
		if (!(obj instanceof AbstractOperate)) {
			return;
		}
		AbstractOperate operate = (AbstractOperate) obj;
		String operateKey = operate.getOperateKey();
		// The checks run in order. A failed breaker or interval check cancels and returns at once.
		if (SAVE.equals(operateKey)) {
            // 如果限流未开启，提示用户开启
            if (!GovernConfigs.getBreakerEnable()) {
                args.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("Monitor的限流功能开关未开启，请开启（系统配置-功能开关-限流熔断）后再使用。",
                        "OpenApiLimitStrategyPlugin_4", "bos-open-formplugin", new Object[] {}));
                return;
            }
            // 统计时长必须为10的倍数或者为1，单位为秒。
            Integer statInterval = (Integer)getModel().getValue(STATINERVAL);
            // For example, 1, 10 and 60 pass, while null, 0, 5 and 15 fail.
            if (!isValidStatineval(statInterval)) {
                args.setCancel(true);
                this.getView().showTipNotification(
                    ResManager.loadKDString("统计时长不能为空且只能为1或者为10的倍数，单位为秒。",
                        "OpenApiLimitStrategyPlugin_5", "bos-open-formplugin", new Object[] {}));
                return;
            }
            // checkRepeatEntry may cancel the save without returning here, so the anonymous-row
            // step below still runs.
            checkRepeatEntry(args);
            String limitType = (String)getModel().getValue(LIMITTYPE);
            if ("2".equalsIgnoreCase(limitType)) {
                DynamicObjectCollection detail = getModel().getEntryEntity(LIMITENTRYENTITY);
                if (detail == null || detail.isEmpty()) {
                    // A type-"2" strategy with no rows gets one row whose resource is the
                    // anonymous app id for this account. Save then stores that single resource.
                    int index = getModel().createNewEntryRow(LIMITENTRYENTITY);
                    String accountId = RequestContext.get().getAccountId();
                    getModel().setValue(RESOURCE, ApiDataUtil.getAnonymousThirdAppId(accountId), index);
                    getModel().setValue(APP_NAME, DEFAULT);
                    getModel().setValue(LIMIT_APP, DEFAULT);
                }
            }
		}
	}

    /**
     * 检查统计时长是否为1或者10的倍数
     */
    public boolean isValidStatineval(Integer number) {
        // Null and 0 are rejected first, since 0 % 10 is 0 and would pass otherwise. A negative
        // multiple such as -10 still passes.
        if (number == null || number == 0){
            return false;
        }
        return number == 1 || number % 10 == 0;
    }

	private void checkRepeatEntry(BeforeDoOperationEventArgs args) {
		DynamicObject limitObj = getModel().getDataEntity(true);
		// 预先匿名流控策略判断
		if ("2".equalsIgnoreCase(limitObj.getString(LIMITTYPE))) {
			// For the anonymous type "2", any other strategy (different id) of the same type
			// blocks the save. One tip is shown per strategy found, and the resource check is
			// skipped.
			DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(OPENAPI_LIMIT_STRATEGY, "name,number",
					new QFilter(LIMITTYPE, "=", "2")
							.and(new QFilter("id", "!=", getModel().getValue("id"))).toArray());
			if (CollectionUtil.isNotEmpty(dynamicObjects)) {
				args.setCancel(true);
				dynamicObjects.stream().forEach(it -> this.getView().showTipNotification(String.format(
						ResManager.loadKDString("无法新增，匿名限流策略已创建，策略编码：%1$s  。",
								"OpenApiLimitStrategyPlugin_2", "bos-open-formplugin", new Object[] {}),
						it.getString("number"))));
				return;
			}
		}
		DynamicObjectCollection dynamicObjectCollection = limitObj.getDynamicObjectCollection(LIMITENTRYENTITY);
		// With no rows there is nothing to compare, and the save goes on.
		if (dynamicObjectCollection.isEmpty()) {
			return;
		}
		// 收集提交的限流清单资源及其序号
		Set<String> resources = new HashSet<>();
		Map<String, Integer> map = new HashMap<>();
		dynamicObjectCollection.stream().forEach(it -> {
			resources.add(it.getString(RESOURCE));
			// A resource that appears in several rows keeps only the last row's seq in the map.
			map.put(it.getString(RESOURCE), it.getInt(KEY_SEQ));
		});
		// 是否在其他流控策略已经选择该资源
		DynamicObjectCollection dynamicObjects = QueryServiceHelper.query(OPENAPI_LIMIT_STRATEGY,
				"name,number,limitentryentity.resource",
				new QFilter(LIMITENTRYENTITY + "." + RESOURCE, "in", resources)
						.and(new QFilter("id", "!=", getModel().getValue("id"))).toArray());
		if (CollectionUtil.isNotEmpty(dynamicObjects)) {
			args.setCancel(true);
			dynamicObjects.stream()
					.forEach(it -> this.getView()
							.showTipNotification(
									String.format(
											ResManager.loadKDString("限流清单序号 %1$s该资源已被策略编码为：%2$s  选中。",
													"OpenApiLimitStrategyPlugin_0", "bos-open-formplugin",
													new Object[] {}),
											map.get(it.getString(LIMITENTRYENTITY + "." + RESOURCE)),
											it.getString("number"))));
		}
	}

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        try {
            // Acts only for save, and only when at least one record was saved.
            if (args.getOperateKey().equals(SAVE)
                && args.getOperationResult().getSuccessPkIds().size() > 0) {
                String limitResId = ((Long)this.getModel().getValue("id")).toString();
                // Both values are read on this thread before the lambda captures them. The
                // snapshot still holds the rows from before this save.
                String changeBefore =  this.getPageCache().get(RULE_DETAIL_SAVE_BEFORE);
                Runnable runnable = () -> {
                    // 更新限流规则
                    LimitFlowRuleConfigUtil.updateFlowRule(limitResId, changeBefore);
                };
                // 流控策略保存成功后异步更新限流规则
                ThreadPools.executeOnceIncludeRequestContext("UpdateFlowRule", runnable);
				// The snapshot is taken again so the next save compares against the rows just
				// saved.
				updateChangeBeforeData();
            }
        } catch (Exception e) {
            // Catches errors raised while preparing or scheduling the update. Errors inside the
            // runnable happen on a pool thread and do not reach this catch.
            log.error("update flowrule error:", e);
            this.getView().showTipNotification(ResManager.loadKDString("流控策略保存出错，请检查。",
                "OpenApiLimitStrategyPlugin_1", "bos-open-formplugin", new Object[] {}));
        }
    }

	/**
	 * "0" shows the app columns, and "2" (anonymous) only disables the detail area, leaving column
	 * visibility as it was. Any other value, including "1", is treated as the API type.
	 */
	private void setFieldVisibleByLimitType(String limitType) {
		if(limitType.equals("0")){
			//第三方应用
			this.getView().setEnable(true, LIMIT_DETAIL);
			this.getView().setVisible(true, KEY_THIRD, KEY_THIRDNAME);
			this.getView().setVisible(false, KEY_API, KEY_APINAME, KEY_APIURL);
		}else if(limitType.equals("2")){
			this.getView().setEnable(false, LIMIT_DETAIL);
		}
		else {
			//API
			this.getView().setEnable(true, LIMIT_DETAIL);
			this.getView().setVisible(false, KEY_THIRD, KEY_THIRDNAME);
			this.getView().setVisible(true, KEY_API, KEY_APINAME, KEY_APIURL);
		}
	}
}
