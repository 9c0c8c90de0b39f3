/*
 * Static helpers for report forms that share no state. One opens the API call log list, passing
 * filters, a time-range code and a report flag to the list. One rewrites a table-header filter
 * item's compare type and value into query operators. One copies a collection of dynamic objects
 * into an algo DataSet, one row per object.
 */
package kd.bos.openapi.form.plugin.report.util;

import java.util.List;

import kd.bos.algo.Algo;
import kd.bos.algo.DataSet;
import kd.bos.algo.DataSetBuilder;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.report.FilterItemInfo;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;

public class ReportFormUtil {
	public static final String NA_STR = "N/A";

	/**
	 * 打开API调用日志单据列表，从API调用日志报表打开
	 * @param form
	 * @param filters
	 * @param logTimeFilter
	 */
	public static void openApiLogBillList(AbstractFormPlugin form, List<QFilter> filters, String logTimeFilter) {
		//API调用日志表单
		ListShowParameter param = new ListShowParameter();
		// Shows the generic BOS_LIST page for the openapi_log_data bill, with the given QFilters
		// applied, in a new main tab.
		param.setBillFormId("openapi_log_data");
		param.setFormId("BOS_LIST");
		param.getListFilterParameter().setQFilters(filters);
		param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		// Passes the time-range code and an apiReport flag of "true" to the opened list as custom
		// parameters.
		param.setCustomParam("logTimeFilter", logTimeFilter);
		param.setCustomParam("apiReport", Boolean.TRUE.toString());
		param.setCaption(ResManager.loadKDString("API调用日志","OpenApiListPlugin_8", "bos-open-formplugin", new Object[0]));
		form.getView().showForm(param);
	}

	/**
	 * Changes the given item in place and returns that same object. The cases match with case
	 * sensitivity, and compareType must be non-null, because a switch on a null String throws
	 * NullPointerException.
	 */
	public static FilterItemInfo getTableHeadFilterCompareType(FilterItemInfo item) {
		String compareType = item.getCompareType();
		Object value = item.getValue();
		switch (compareType) {
			// For example, "LIKE" with value abc becomes like with "%abc%", "lIKE" becomes ilike
			// with "abc%", and "like" becomes ftlike with "%abc".
			case "LIKE":
				item.setCompareType("like");
				item.setValue("%" + value + "%");
				break;
			case "lIKE":
				item.setCompareType("ilike");
				item.setValue(value + "%");
				break;
			case "like":
				item.setCompareType("ftlike");
				item.setValue("%" + value);
				break;
			// The null checks keep the value as it is, and only the operator text changes.
			case "ISNULL":
				item.setCompareType("is null");
				break;
			case "NOTISNULL":
				item.setCompareType("is not null");
				break;
			case "NOT LIKE":
				item.setCompareType("not like");
				item.setValue("%" + value + "%");
				break;
			case "<>":
				item.setCompareType("<>");
				break;
			// Any other compare type becomes "=" and keeps its value.
			default:
				item.setCompareType("=");
				break;
		}
		return item;
	}

	/**
	 * 根据动态对象集合构建算法数据集
	 *
	 * @param algoKey      标志
	 * @param rowFields    实体字段
	 * @param objCollection 动态对象集合
	 * @return
	 */
	public static DataSet buildDataByObjCollection(String algoKey, Field[] rowFields, DynamicObjectCollection objCollection) {
		// 将rowFields赋值给字段标志
		DataSetBuilder dataSetBuilder = Algo.create(algoKey + ".emptyFields").createDataSetBuilder(new RowMeta(rowFields));

		// 循环动态对象
		for (DynamicObject arObj : objCollection) {
			// Each row array is filled in rowFields order by looking up each field's name on the
			// object, so the columns line up with the RowMeta. For example, fields [a, b] on an
			// object with a=1 and b=2 give the row [1, 2].
			Object[] rowData = new Object[rowFields.length];
			for (int i = 0; i < rowFields.length; i++) {
				Field field = rowFields[i];
				rowData[i] = arObj.get(field.getName());
			}
			dataSetBuilder.append(rowData);
		}
		// An empty collection appends no rows before the build.
		return dataSetBuilder.build();
	}

}
