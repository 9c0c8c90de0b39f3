/*
 * Fills a point-line chart card with rows from openapi_statdata and lets the user switch between
 * two time ranges with a listbox. On new data, the 30-day rows are drawn and the listbox gets its
 * day and hour items, with day active. Clicking an item queries again and redraws the chart, and
 * the refresh button reruns the whole new-data setup. Both queries read the same columns and pass
 * the rows to CustomChartHelper with the same type number used in their filter.
 */
package kd.bos.openapi.form.plugin;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ListboxItem;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.form.util.CustomChartHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OpenApiInvokeTrendCardPlugin extends AbstractFormPlugin implements ListboxClickListener {
    private static final Log log = LogFactory.getLog(OpenApiInvokeTrendCardPlugin.class);
    private static final String KEY_LISTBOXAP ="listboxap";
    private static final String KEY_POINTLINECHARTAP = "pointlinechartap";
    /**
     * Entity queried by both data methods, filtered by type and time.
     */
    private static final String FORM_ID_LOG = "openapi_statdata";
    private static final String MONTH = "month";
    private static final String DAY = "day";
    private static final String HOUR = "hour";
    private static final String REFRESH = "refresh";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox box = this.getView().getControl(KEY_LISTBOXAP);
        // Listbox clicks go to listboxClick, and clicks on the REFRESH control go to click.
        box.addListboxClickListener(this);
        this.addClickListeners(new String[]{REFRESH});
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // A ParseException while building the query dates is only logged, so the chart is not
        // drawn but the listbox setup below still runs.
        try {
            PointLineChart customchart = this.getControl(KEY_POINTLINECHARTAP);

            List<DynamicObject> dayApiData = get30DayApiData();
            CustomChartHelper chartHelper = new CustomChartHelper();
            chartHelper.drawChart(customchart, dayApiData, 7);
        }
        catch (ParseException ex) {
            log.info("parse error:", ex);
        }

        Listbox box = this.getView().getControl(KEY_LISTBOXAP);
        ListboxItem listboxItem2 = new ListboxItem(DAY, ResManager.loadKDString("日", "OpenApiInvokeTrendCardPlugin_0", "bos-open-formplugin", new Object[0]));
        ListboxItem listboxItem3 = new ListboxItem(HOUR, ResManager.loadKDString("时", "OpenApiInvokeTrendCardPlugin_1", "bos-open-formplugin", new Object[0]));
        List<ListboxItem> itemlist = new ArrayList<ListboxItem>();
        itemlist.add(listboxItem2);
        itemlist.add(listboxItem3);
        box.addItems(itemlist);
        // Day is activated to match the 30-day chart drawn above.
        box.activeItem(DAY);
    }

    private List<DynamicObject> get30DayApiData() throws ParseException {
        // Going back 29 days rather than 30 counts today as one of the 30 days; for example, run
        // on the 30th of a month, the lower bound falls on the 1st.
        Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -29));
        // time is compared with epoch milliseconds from getTime(), and only rows of type 7 are
        // kept; 7 is also the value passed to drawChart for these rows.
        QFilter[] qFilters30Day = QFilterUtil.builder()
                .put("type", "=", 7)
                .put("time", ">=", timeBefore30Day.getTime())
                .build();
        // Rows are ordered by cnt and copied into a plain list for the chart helper.
        DynamicObjectCollection datas = QueryServiceHelper.query(FORM_ID_LOG, "time,apiid.name,cnt,type,successcnt,cost,thirdid",
                qFilters30Day, "cnt");
        return datas.stream().collect(Collectors.toList());
    }

    private List<DynamicObject> get24HourApiData() throws ParseException {
        // The current hour plus the 23 before it give 24 hours; at 14:20 the bound lands in the
        // 15:00 hour of the previous day, after getDateWithoutMinute.
        Date timeBefore24Hour = DateUtil.getDateWithoutMinute(DateUtil.getDateAdd(new Date(), Calendar.HOUR, -23));
        QFilter[] qFiltersDay = QFilterUtil.builder()
                .put("type", "=", 1)
                .put("time", ">=", timeBefore24Hour.getTime())
                .build();
        // Unlike the 30-day query, these rows come newest first.
        DynamicObjectCollection datas = QueryServiceHelper.query(FORM_ID_LOG, "time,apiid.name,cnt,type,successcnt,cost,thirdid",
                qFiltersDay, "time desc");
        return datas.stream().collect(Collectors.toList());
    }

    @Override
    public void listboxClick(ListboxEvent arg) {
        PointLineChart customchart = this.getControl(KEY_POINTLINECHARTAP);
        CustomChartHelper chartHelper = new CustomChartHelper();
        try {
            // Any other item id draws nothing, but the chart is still refreshed below.
            if (arg.getItemId().equals(DAY)) {
                chartHelper.drawChart(customchart, get30DayApiData(), 7);
            } else if (arg.getItemId().equals(HOUR)) {
                chartHelper.drawChart(customchart, get24HourApiData(), 1);
            }
        } catch (ParseException e) {
            log.info("parse error:", e);
        }
        // This refresh also runs after a ParseException, pushing whatever state the chart holds.
        customchart.refresh();
    }


    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Control control = (Control)evt.getSource();
        // Refresh reuses afterCreateNewData with the click event, which redraws the 30-day chart
        // and sets the listbox back to day.
        if (control.getKey().equals(REFRESH)) {
            this.afterCreateNewData(evt);
        }
    }
}
