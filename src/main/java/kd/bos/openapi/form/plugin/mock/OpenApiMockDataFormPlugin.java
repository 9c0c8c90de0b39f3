/*
 * Opens the form named by the custom parameter "formId" inside the "contentpanel" container,
 * either as one record (a card for basedata, a bill otherwise) or as a single-select list, as
 * chosen by the custom parameter "type". When "btnok" is clicked, it takes a record from that
 * embedded view and writes an example value into each row of "bodyentryentity" on the view two
 * levels up. It then returns the serialized record to the parent. buildBodyExample uses each row's
 * "body_level" to decide how to walk from the record to the field named by "objpropname", and
 * dataBuilder turns the raw value into an example. Both event handlers find the embedded view by
 * the host page id plus "_" plus formId, so they must build that id the same way.
 */
package kd.bos.openapi.form.plugin.mock;

import com.alibaba.fastjson.JSONObject;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Date;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection;
import kd.bos.dataentity.entity.OrmLocaleValue;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.control.Control;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.openapi.base.util.DynamicObjectUtil;
import kd.bos.openapi.common.constant.DataType;
import kd.bos.openapi.common.resource.MulLangUtil;
import kd.bos.openapi.common.util.JacksonUtil;
import kd.bos.openapi.form.util.FormOpener;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.MetadataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiMockDataFormPlugin extends AbstractFormPlugin {
	private static final Log log = LogFactory.getLog(OpenApiMockDataFormPlugin.class);
	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		this.addClickListeners("btnok");
	}
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object formId = formShowParameter.getCustomParam("formId");
		Object type = formShowParameter.getCustomParam("type");
		// Only the exact value "bill" opens a single record; any other value opens a list.
		if (type.equals("bill")) {
			// The runtime entity type of formId decides between the basedata card and the bill
			// form.
			MainEntityType entityType = MetadataServiceHelper.getDataEntityType(formId.toString());
			// 基础资料以卡片方式显示
			if (entityType instanceof BasedataEntityType) {
				BaseShowParameter showParameter = new BaseShowParameter();// 创建显示参数
				showParameter.setFormId(formId.toString());// 设置打开基础表单标识
				showParameter.getOpenStyle().setShowType(ShowType.InContainer);// 在容器中打开
				showParameter.getOpenStyle().setTargetKey("contentpanel");// 目标容器标识
				// The click handler looks up the embedded view by this same page id, so changing
				// the format here breaks that lookup.
				showParameter.setPageId(getView().getPageId() + "_" + formId);// 给基础资料添加pageid
				showParameter.addCustPlugin("kd.bos.openapi.form.plugin.mock.OpenApiHideTitlePlugin");
				this.getView().showForm(showParameter);
			} else {
				BillShowParameter showParameter = new BillShowParameter();// 创建显示参数
				showParameter.setFormId(formId.toString());// 设置打开单据模型标识
				showParameter.getOpenStyle().setShowType(ShowType.InContainer);// 在容器中打开
				showParameter.getOpenStyle().setTargetKey("contentpanel");// 目标容器标识
				showParameter.setPageId(getView().getPageId() + "_" + formId);// 给单据添加pageid
				showParameter.addCustPlugin("kd.bos.openapi.form.plugin.mock.OpenApiHideTitlePlugin");
				this.getView().showForm(showParameter);
			}
		} else {// 创建新的列表参数
			Map<String, Object> map = new HashMap<>();
			Map<String, Object> styleMap = new HashMap<>();
			Map<String, Object> borderMap = new HashMap<>();
			// The border style is applied to "operatepanel" only in list mode.
			borderMap.put("b", "10px_solid_#E2E7EF");
			styleMap.put("b", borderMap);
			map.put("s", styleMap);
			this.getView().updateControlMetadata("operatepanel", map);
			ListShowParameter showParameter = new ListShowParameter();
			showParameter.setBillFormId(formId.toString());
			showParameter.getOpenStyle().setShowType(ShowType.InContainer);
			showParameter.getOpenStyle().setTargetKey("contentpanel");
			showParameter.setPageId(getView().getPageId() + "_" + formId);// 给列表添加pageid
			// Single select matches the click handler, which reads only the first selected row.
			showParameter.setMultiSelect(false);
			showParameter.addCustPlugin("kd.bos.openapi.form.plugin.mock.OpenApiHideTitleListPlugin");
			this.getView().showForm(showParameter);
		}
		// "comm_flex" is hidden only when a child view is registered under the composed page id
		// after showForm.
		if(null != this.getView().getView(getView().getPageId() + "_" + formId)) this.getView().setVisible(false,"comm_flex");
	}
	@Override
	public void click(EventObject evt) {
		super.click(evt);
		Control control = (Control) evt.getSource();
		String key = control.getKey();
		FormShowParameter formShowParameter = this.getView().getFormShowParameter();
		Object type = formShowParameter.getCustomParam("type");
		Object formId = formShowParameter.getCustomParam("formId");
		if (key.equals("btnok")) {
			// In list mode view stays null, so buildBodyExample reads every value from the loaded
			// record instead of from a live model.
			IFormView view = null;			
			// 根据选中数据组织返回json
			IFormView parentView = getView().getParentView().getParentView();
			DynamicObjectCollection bodyentryentity = parentView.getModel().getEntryEntity("bodyentryentity");
			DynamicObject data = null;
			if (type.equals("bill")) {
				 view = this.getView().getView(getView().getPageId() + "_" + formId);
				if(null != view) {
					// Bill mode uses the live data entity, so values typed into the embedded form
					// but not saved are included.
					data = view.getModel().getDataEntity();
				}
			} else {
				ListView list = (ListView) this.getView().getView(getView().getPageId() + "_" + formId);
				if (null != list) {
					// Stops here with a tip, before any row is changed, when nothing is selected.
					if (list.getSelectedRows().size() <= 0) {
						getView().showTipNotification(ResManager.loadKDString("请选择一条数据。", "OpenApiMockDataFormPlugin_0", "bos-open-formplugin"));
						return;
					}
					// The list row gives only a primary key, so the full record is loaded by key
					// before field values can be read.
					data = BusinessDataServiceHelper.loadSingle(list.getSelectedRows().get(0).getPrimaryKeyValue(),
							formId.toString());
				}
			}
			// updateEntryCache pushes the rewritten rows back to the parent model; on an exception
			// an error is shown and the form stays open without returning data.
			try {
				buildBodyExample(bodyentryentity, data, view);
				parentView.getModel().updateEntryCache(bodyentryentity);
			} catch (Exception e) {
				FormOpener.showErrorMessage(getView(), e);
				return;
			}
			// The record returned to the parent is the same one used to build the examples.
			this.getView().returnDataToParent(DynamicObjectUtil.serializeToMap(data));
			this.getView().close();
		}
	}
	
	/**
	 * Fills each row's "example" from data, or from view's model when view is not null; rows whose
	 * paramtype is "Entries" are skipped, and a row keeps its old example when no value is found.
	 * Example: level "2" with objpropname "entry.amount" gives entry name "entry" and reads
	 * "amount" from its first row.
	 */
	public static void buildBodyExample(DynamicObjectCollection bodyentryentity, DynamicObject data, IFormView view) {
		DynamicObjectCollection coll = null;
		 String entryStr = null;
		for (DynamicObject body : bodyentryentity) {
			Object example = null;
			String objpropname = body.getString("objpropname");
            Object bodyLevel = body.get("body_level");
            if ("Entries".equals(body.get("paramtype"))) {
				continue;
			}
            try {
                // Level 1 treats objpropname as a field of the record itself.
                if ("1".equals(bodyLevel)) example = dataBuilder(data.get(objpropname), objpropname);  //模式1
                else if ("2".equals(bodyLevel)) {  //模式2
                    entryStr = StringUtils.substringBefore(objpropname , ".");
                    // The entry name is the text before the first dot; with a view the live model
                    // is asked first.
                    coll = null != view ? view.getModel().getEntryEntity(entryStr) : data.getDynamicObjectCollection(entryStr);
                    // When the model has no entry of that name, the value is read as a
                    // multi-basedata field and the first item's "fbasedataid" record supplies the
                    // property.
                    if(coll == null && null != view){
                        coll = (DynamicObjectCollection)view.getModel().getValue(entryStr);
                        if( null != coll && coll.size() > 0) example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname , entryStr + '.')), objpropname);
                    }else if(null != coll && coll.size() > 0){
                        // Items of a multi-basedata collection wrap the referenced record under
                        // "fbasedataid", so the property is read one level deeper.
                        if(coll instanceof MulBasedataDynamicObjectCollection){
                            example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname , entryStr + '.')), objpropname);

                        }else{
                            example = dataBuilder(coll.get(0).get(StringUtils.substringAfter(objpropname , entryStr + '.')), objpropname);
                        }
                    }
                }else if ("3".equals(bodyLevel)) { //模式3
                    if(null != view) {
                        // Level 3 with a view takes the second path segment as the subentry name,
                        // e.g. "entry.sub.qty" gives "sub" and property "qty", since the model
                        // exposes subentries directly.
                        entryStr = StringUtils.substringAfter(objpropname , ".");
                        entryStr = StringUtils.substringBefore(entryStr,".");
                        try {
                            // getEntryEntity may throw for a name that is not an entry, so the
                            // plain field value is tried instead.
                            coll = view.getModel().getEntryEntity(entryStr);
                        } catch (Exception e) {
                            coll = (DynamicObjectCollection)view.getModel().getValue(entryStr);
                        }
                        if(coll == null){
                           coll = (DynamicObjectCollection) view.getModel().getValue(entryStr);
                           if( null != coll && coll.size() > 0) example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname , entryStr + '.')), objpropname);
                        }else if(null != coll && coll.size() > 0){
                            if(coll instanceof MulBasedataDynamicObjectCollection){
                                example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname , entryStr + '.')), objpropname);
                            }else{
                                example = dataBuilder(coll.get(0).get(StringUtils.substringAfter(objpropname , entryStr + '.')), objpropname);
                            }
                        }
                    }else {
                        // Without a view the path is walked from the record: first row of the
                        // entry, then the first row of its subentry.
                        entryStr = StringUtils.substringBefore(objpropname , ".");
                        coll = data.getDynamicObjectCollection(entryStr);
                        if(null != coll && coll.size() > 0){
                            entryStr = StringUtils.substringAfter(objpropname , ".");
                            entryStr = StringUtils.substringBefore(entryStr,".");
                            coll = coll.get(0).getDynamicObjectCollection(entryStr);
                            if(null != coll && coll.size() > 0){
                                if(coll instanceof MulBasedataDynamicObjectCollection){
                                    example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(objpropname , entryStr + '.')), objpropname);

                                }else{
                                    example = dataBuilder(coll.get(0).get(StringUtils.substringAfter(objpropname , entryStr + '.')), objpropname);
                                }

                            }
                        }
                    }
                }else if ("4".equals(bodyLevel)) { //模式4
                    // Level 4 reads a multi-basedata field on a subentry row: "a.b.c.d" gives
                    // entry "b", collection "c" on b's first row, and property "d" of the first
                    // item's "fbasedataid".
                    entryStr = StringUtils.substringAfter(objpropname , ".");
                    String entryName = StringUtils.substringBefore(entryStr,".");
                    if(null != view) coll = view.getModel().getEntryEntity(entryName);
                    else {
                        String entryKey = StringUtils.substringBefore(objpropname , ".");
                        coll = data.getDynamicObjectCollection(entryKey);
                        // An entry with no rows skips this body row entirely, leaving its example
                        // as it was.
                        if(null != coll && coll.size() > 0) coll = coll.get(0).getDynamicObjectCollection(entryName);
                        else continue;
                    }
                    if(null != coll && coll.size() > 0){
                        DynamicObject subdata = coll.get(0);
                        entryStr = StringUtils.substringAfter(objpropname , entryName +".");
                        coll = subdata.getDynamicObjectCollection(StringUtils.substringBefore(entryStr,"."));
                        if(null != coll && coll.size() > 0) example = dataBuilder(coll.get(0).getDynamicObject("fbasedataid").get(StringUtils.substringAfter(entryStr,".")), objpropname);
                    }
                }
            } catch (Exception e) {
                example = null;
                log.info("mockExample{}:",e);
            }

			// An empty example keeps the existing value; a locale value is stored as it is, while
			// anything else is normalized by the DataType of paramtype, JSON-encoded and stored as
			// a locale string.
			if (!ObjectUtils.isEmpty(example)) {
                if (example instanceof OrmLocaleValue) {
                    body.set("example", example);
                    continue;
                }

				// 规格化数据格式
				example = DataType.getByType(body.getString("paramtype")).validator(example);
				// 持久化json数据
				body.set("example", MulLangUtil.getLocaleStringBySingle(JacksonUtil.writeValueAsString(example)));
			}
		}
	}

    /**
     * Turns a raw field value into an example value. An OrmLocaleValue with any non-empty locale
     * gives a new OrmLocaleValue holding every locale in its JSON string form; the record's own
     * value is left as it is. If all locales are empty, the result is null. A Date becomes
     * "yyyy-MM-dd HH:mm:ss" in the server's default zone.
     */
    private static Object dataBuilder(Object example,String objpropname){
        if (example instanceof OrmLocaleValue) {
            OrmLocaleValue localeString = (OrmLocaleValue) example;
            // The first non-empty locale triggers copying every locale, including empty ones, each
            // passed through the STRING validator and JSON-encoded.
            for (String value : localeString.values()) {
                if (!ObjectUtils.isEmpty(value)){
                    OrmLocaleValue exampleString = new OrmLocaleValue();
                    for (String key : localeString.keySet()){
                        exampleString.put(key,JacksonUtil.writeValueAsString(DataType.STRING.validator(localeString.get(key))));
                    }
                    return exampleString;
                }
            }
            example = null;
        } else if (example instanceof Date) {
            example = LocalDateTime.ofInstant(((Date) example).toInstant(), ZoneId.systemDefault())
                    .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
        }else if(example instanceof DynamicObject){
            DynamicObject dy = (DynamicObject) example;
            String name = dy.getDataEntityType().getName();
            // The "value" field holds a JSON object whose keys are flex field names.
            JSONObject object = JSONObject.parseObject(dy.getString("value"));
            if(name.equals("001") || name.equals("002")){

                // Loads the flex property definitions for every key in that JSON; keys with no
                // definition are left out of the result.
                DynamicObjectCollection propertys = QueryServiceHelper.query("bos_flex_property", "name,valuesource,flexfield,valuetype,assistanttype",
                        new QFilter("flexfield", "in", object.keySet()).toArray());
                JSONObject json = new JSONObject();
                for(DynamicObject property : propertys) {
                    JSONObject propertyJson = new JSONObject();
                    // Value type "1" treats the stored value as an id in the entity named by
                    // valuesource and replaces it with {"number": ...} from that record.
                    if(property.getString("valuetype").equals("1")) {
                        DynamicObject dataNumber = QueryServiceHelper.queryOne(property.getString("valuesource"), "number", new QFilter("id", "=", object.get(property.getString("flexfield"))).toArray());
                        propertyJson.put("number", dataNumber.get("number"));
                        json.put(property.getString("name"), propertyJson);
                    }else if(property.getString("valuetype").equals("2")) {
                        // Value type "2" looks the id up in "bos_assistantdata_detail" the same
                        // way; any other value type copies the raw value under the property name.
                        DynamicObject dataNumber = QueryServiceHelper.queryOne("bos_assistantdata_detail", "number", new QFilter("id", "=", object.get(property.getString("flexfield"))).toArray());
                        propertyJson.put("number", dataNumber.get("number"));
                        json.put(property.getString("name"), propertyJson);
                    }else json.put(property.getString("name"), object.get(property.getString("flexfield")));
                }
                example = JSONObject.toJSON(json);
            }
        }
        return example;
    }
}
