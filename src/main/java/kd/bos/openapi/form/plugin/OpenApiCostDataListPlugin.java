/*
 * Turns a click in the cost-data list into a filtered view of API call logs. The bill-list
 * hyperlink handler reads the clicked record's apiid and createtime, builds a day-wide time window
 * ending at the createtime, and reads a cost threshold from the system parameters. openBillList
 * then opens the openapi_log_data list in a new tab, restricted to that API, that window and calls
 * whose timecost exceeds the threshold. The platform's default hyperlink action is always
 * cancelled.
 */
package kd.bos.openapi.form.plugin;

import java.text.ParseException;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ShowType;
import kd.bos.form.events.BillListHyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.common.spi.OpenApiDataServiceFactory;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiCostDataListPlugin extends AbstractListPlugin implements HyperLinkClickListener {
    private static final String KEY_BILLLIST = "billlistap";
    private static final String OPENAPI_LOG_DATA = "openapi_log_data";
    private static final Log log = LogFactory.getLog(OpenApiCostDataListPlugin.class);

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        BillList billList = this.getControl(KEY_BILLLIST);
        // Without this registration the bill list would not call billListHyperLinkClick on this
        // plugin.
        billList.addHyperClickListener(this);
    }


    /**
     * The generic hyperlink event is left empty; all handling is in the bill-list variant below.
     */
    public void hyperLinkClick(HyperLinkClickEvent hyperLinkClickEvent) {
    }

    /**
     * 根据点击行的apiid和创建时间，打开该接口在前一天内耗时超过阈值的调用日志列表
     */
    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs args) {
        super.billListHyperLinkClick(args);
        // 获取鼠标点击的列的行
        BillListHyperLinkClickEvent event = (BillListHyperLinkClickEvent) args.getHyperLinkClickEvent();
        ListSelectedRow currentRow = event.getCurrentRow();
        // The list's primary key must be a Long, otherwise the cast throws ClassCastException.
        long primaryKeyValue = ((Long) currentRow.getPrimaryKeyValue());
        DynamicObjectCollection query = QueryServiceHelper.query("openapi_costdata", "apiid,createtime", new QFilter[]
                {new QFilter("id", "=", primaryKeyValue)});
        // If the record is not found, nothing opens, but the default link action is still
        // cancelled.
        if (query != null && query.size() > 0) {
            try {
                Date createtime = query.get(0).getDate("createtime");
                // Both bounds go through DateUtil.getDateWithoutHour, so the window runs from that
                // value for createtime minus 24 hours up to, but excluding, that value for
                // createtime.
                Date startDate = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(createtime, Calendar.HOUR, -24));
                Date endDate = DateUtil.getDateWithoutHour(createtime);
                // The threshold comes from the system parameter costdata_threshold, with "10000"
                // as the default; Integer.valueOf below throws NumberFormatException for a
                // non-numeric value, and the ParseException catch does not cover that.
                String threshold = OpenApiDataServiceFactory.getOpenApiDataService().getSysParameter("costdata_threshold", "10000");
                QFilter filter = new QFilter("apiid", "=", query.get(0).getString("apiid"))
                        .and(new QFilter("opdate", ">=", startDate))
                        .and(new QFilter("opdate", "<", endDate))
                        .and(new QFilter("timecost", ">", Integer.valueOf(threshold)));
                OpenApiCostDataListPlugin.openBillList(this, Collections.singletonList(filter));
            } catch (ParseException e) {
                // A date conversion failure is only logged, and no list is opened.
                log.info("日期转换错误！", e);
            }
        }
        // 取消默认的超链接行为
        args.setCancel(true);
    }

    /**
     * Opens the generic BOS_LIST form over openapi_log_data with the given filters as list
     * filters, in a new main tab, and sets the custom flag costData to "true".
     */
    private static void openBillList(AbstractFormPlugin form,
                                     List<QFilter> filters) {
        ListShowParameter param = new ListShowParameter();
        param.setBillFormId(OPENAPI_LOG_DATA);
        param.setFormId("BOS_LIST");
        param.getListFilterParameter().setQFilters(filters);
        param.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        param.setCustomParam("costData", "true");
        param.setCaption(ResManager.loadKDString("API调用日志",
                "OpenApiListPlugin_8", "bos-open-formplugin", new Object[0]));

        form.getView().showForm(param);
    }

}
