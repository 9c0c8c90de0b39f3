/*
 * Builds an API call statistics page from openapi_statdata rows. afterCreateNewData loads the
 * data, fills the today, week, month and year labels, draws the hourly chart and adds day/hour
 * items to the list box. Rows are told apart by type: type 1 rows from the last 24 hours and type
 * 2 rows from the last 30 days feed the two chart series. Type 7 rows are summed for the label
 * counts, and the single type 9 row with time 0 gives the year count. setFilter and listboxClick
 * reload both series through get30DayAnd24HourAndYearData, which also applies the fast-search
 * value cached by filterContainerSearchClick. The list-box choice, also cached, picks which series
 * is drawn.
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
import kd.bos.entity.filter.ControlFilter;
import kd.bos.ext.form.control.Listbox;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.form.control.events.ListboxClickListener;
import kd.bos.form.control.events.ListboxEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.openapi.base.util.QFilterUtil;
import kd.bos.openapi.common.util.CollectionUtil;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.openapi.form.util.CustomChartHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * OpenApi统计报表
 *
 */
public class OpenApiReportPlugin extends AbstractListPlugin implements ListboxClickListener {

    private static final Log log = LogFactory.getLog(OpenApiReportPlugin.class);

    private static final String CNT = "cnt";
    public static final String TYPE = "type";
    public static final String TIME = "time";
    private static final String FORM_LOG = "openapi_statdata";

    private static final String KEY_LAB_TODAY = "labtoday";
    private static final String KEY_LAB_WEEK = "labweek";
    private static final String KEY_LAB_MONTH = "labmonth";
    private static final String KEY_LAB_YEAR = "labyear";
    private static final String KEY_POINTLINECHARTAP = "pointlinechartap";
    private static final String KEY_LISTBOXAP = "listboxap";
    //月
    private static final String MONTH = "month";
    //日
    private static final String DAY = "day";
    //时
    private static final String HOUR = "hour";


    /**
     * Results of the last reload, which setFilter and listboxClick draw. Each call to
     * get30DayAnd24HourAndYearData replaces them.
     */
    private List<DynamicObject> apiData30Day = new ArrayList<>(1);
    private List<DynamicObject> apiData24Hour = new ArrayList<>(1);
    /**
     * Stays null until a year row is found, and then afterCreateNewData shows 0 for the year.
     */
    private DynamicObject apiDataYear = null;
    /**
     * Page-cache keys: the chosen list-box item, and the first fast-search value with its field
     * name.
     */
    private final String LISTBOX = "listbox";
    private final String FASTQFILTER = "fastQfilter";
    private final String FASTQFILTER_FIELD = "fastQfilterField";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        Listbox box = this.getView().getControl(KEY_LISTBOXAP);
        box.addListboxClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        try {
            // Load errors are only logged. The labels and chart are still rendered from whatever
            // the fields hold, at first empty lists and a null year row.
            get30DayAnd24HourAndYearData(null);
        } catch (Exception ex) {
            log.error("error:", ex);
        }

        int today = 0, week = 0, month = 0, year = 0;

        try {
            // Each count sums type 7 rows from a start date onward. Today starts today, the week
            // starts 6 days back so it covers 7 days including today, and the month starts 29 days
            // back so it covers 30 days.
            today = getSumDayByDate(new Date());
            week = getSumDayByDate(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -6));
            month = getSumDayByDate(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -29));
        } catch (Exception ex) {
            log.error("error:", ex);
        }
        if (apiDataYear != null) {
            year = apiDataYear.getInt(CNT);
        }

        Label labtoday = this.getView().getControl(KEY_LAB_TODAY);
        labtoday.setText(today + "");

        Label labweek = this.getView().getControl(KEY_LAB_WEEK);
        labweek.setText(week + "");

        Label labmonth = this.getView().getControl(KEY_LAB_MONTH);
        labmonth.setText(month + "");

        Label labyear = this.getView().getControl(KEY_LAB_YEAR);
        labyear.setText(year + "");

        PointLineChart customchart = this.getControl(KEY_POINTLINECHARTAP);
        CustomChartHelper chartHelper = new CustomChartHelper();
        // The first drawing uses the hourly series with argument 1; the daily series is drawn with
        // 7 elsewhere.
        chartHelper.drawChart(customchart, apiData24Hour, 1);

        Listbox box = this.getView().getControl(KEY_LISTBOXAP);
        //日
        ListboxItem listboxItem2 = new ListboxItem(DAY, ResManager.loadKDString("日", "OpenApiReportPlugin_0", "bos-open-formplugin"));
        //时
        ListboxItem listboxItem3 = new ListboxItem(HOUR, ResManager.loadKDString("时", "OpenApiReportPlugin_1", "bos-open-formplugin"));
        List<ListboxItem> itemlist = new ArrayList<>(2);
        itemlist.add(listboxItem2);
        itemlist.add(listboxItem3);
        // No item is activated here. setFilter marks HOUR active while no choice is cached.
        box.addItems(itemlist);
    }

    @Override
    public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
        super.filterContainerSearchClick(args);
        List<QFilter> fastQFilters = args.getFastQFilters();// 快速筛选
        if (CollectionUtil.isNotEmpty(fastQFilters)) {
            // Only the first fast filter is kept, as its value's toString and its property name.
            QFilter qFilter = fastQFilters.get(0);
            this.getPageCache().put(FASTQFILTER, qFilter.getValue().toString());
            this.getPageCache().put(FASTQFILTER_FIELD, qFilter.getProperty());
        } else {
            // Removing the value makes later reloads skip fast search. The field name left in the
            // cache is read only when a value is present.
            this.getPageCache().remove(FASTQFILTER);
        }
    }

    @Override
    public void setFilter(SetFilterEvent e) {
        super.setFilter(e);
        // Filter-panel conditions are passed on. An empty list reloads with null, so only the
        // built-in type and time conditions apply.
        QFilter[] filters = e.getQFilters().toArray(new QFilter[e.getQFilters().size()]);
        if (filters.length > 0) {
            try {
                get30DayAnd24HourAndYearData(filters);
            } catch (Exception ex) {
                log.error("error:", ex);
            }
        } else {
            try {
                get30DayAnd24HourAndYearData(null);
            } catch (Exception ex) {
                log.error("error:", ex);
            }
        }
        PointLineChart customchart = this.getControl(KEY_POINTLINECHARTAP);
        CustomChartHelper chartHelper = new CustomChartHelper();
        String listbox = this.getPageCache().get(LISTBOX);
        Listbox box = this.getView().getControl(KEY_LISTBOXAP);
        // With no cached choice, the hourly series is drawn and HOUR is marked active. A cached
        // DAY draws the 30-day series without changing the active item.
        if (StringUtil.isEmpty(listbox) || HOUR.equals(listbox)) {
            chartHelper.drawChart(customchart, apiData24Hour, 1);
            box.activeItem(HOUR);
        } else if (DAY.equals(listbox)) {
            chartHelper.drawChart(customchart, apiData30Day, 7);
        }
    }

    @Override
    public void listboxClick(ListboxEvent arg) {
        PointLineChart customchart = this.getControl(KEY_POINTLINECHARTAP);
        CustomChartHelper chartHelper = new CustomChartHelper();
        try {
            ControlFilter currentControlFilter = this.getControlFilters().getCurrentControlFilter();
            if (currentControlFilter == null) {// 无过滤区域筛选时，仅按快速筛选值查询
                get30DayAnd24HourAndYearData(null);
            } else {// 过滤区域筛选时，按所选值构造过滤条件
                List<Long> thirdIds = new ArrayList<>(2);
                // Values may arrive as Long or as numeric strings. Blank strings and other types
                // are skipped, and a non-numeric string makes Long.parseLong throw.
                for (Object o : currentControlFilter.getValue()) {
                    if (o instanceof Long) {
                        thirdIds.add((Long) o);
                    }
                    if (o instanceof String) {
                        String idStr = o.toString();
                        if (StringUtil.isNotEmpty(idStr)) {
                            thirdIds.add(Long.parseLong(idStr));
                        }
                    }
                }

                QFilter thirdAppqFilter = new QFilter(currentControlFilter.getFieldName(), "in", thirdIds);
                QFilter[] qFilters = thirdAppqFilter.toArray();
                // With no usable ids, the data is reloaded unfiltered rather than with an "in"
                // condition over an empty list.
                if (CollectionUtil.isEmpty(thirdIds)) {
                    get30DayAnd24HourAndYearData(null);
                } else {
                    get30DayAnd24HourAndYearData(qFilters);
                }
            }

        } catch (ParseException e) {
            log.error("error:", e);
        }
        // The choice is cached so a later setFilter redraws the same series. refresh pushes the
        // redrawn chart to the client.
        if (arg.getItemId().equals(DAY)) {
            chartHelper.drawChart(customchart, apiData30Day, 7);
            this.getPageCache().put(LISTBOX, DAY);
        } else if (arg.getItemId().equals(HOUR)) {
            chartHelper.drawChart(customchart, apiData24Hour, 1);
            this.getPageCache().put(LISTBOX, HOUR);
        }
        customchart.refresh();
    }

    /**
     * Runs two list queries and one single-row query. The caller's filters and the cached fast
     * search are added to both series queries.
     */
    private void get30DayAnd24HourAndYearData(QFilter[] filters) throws ParseException {

        //最近24小时数据
        Date timeBefore24Hour = DateUtil.getDateWithoutMinute(DateUtil.getDateAdd(new Date(), Calendar.HOUR, -23));
        // The window starts 23 hours back with minutes dropped. For example, at 14:35 it starts at
        // 15:00 the previous day, covering 24 hourly slots including the current one. The time is
        // compared as epoch milliseconds.
        QFilterUtil.FilterSet qFilters = QFilterUtil.builder().put(TYPE, "=", 1).put(TIME, ">=", timeBefore24Hour.getTime());
        if (filters != null && filters.length > 0) {
            for (QFilter qFilter : filters) {
                qFilters.put(qFilter);
            }
        }
        // The fast-search field and value come from the page cache, so they survive between
        // requests. They apply to both series but not to the year row.
        String fastQfilter = this.getPageCache().get(FASTQFILTER);
        if (StringUtil.isNotEmpty(fastQfilter)) {
            qFilters.put(new QFilter(this.getPageCache().get(FASTQFILTER_FIELD), "ftlike", fastQfilter));
        }
        QFilter[] qFilters24Hour = qFilters.build();
        // Rows come back newest first.
        DynamicObjectCollection datas = QueryServiceHelper.query(FORM_LOG, "time,cnt,type,successcnt,cost", qFilters24Hour, "time desc");
        apiData24Hour = datas.stream().collect(Collectors.toList());

        //最近30天数据
        Date timeBefore30Day = DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, -29));
        QFilterUtil.FilterSet qFiltersOf30Day = QFilterUtil.builder().put(TYPE, "=", 2).put(TIME, ">=", timeBefore30Day.getTime());

        if (filters != null && filters.length > 0) {
            for (QFilter qFilter : filters) {
                qFiltersOf30Day.put(qFilter);
            }
        }
        if (StringUtil.isNotEmpty(fastQfilter)) {
            qFiltersOf30Day.put(new QFilter(this.getPageCache().get(FASTQFILTER_FIELD), "ftlike", fastQfilter));
        }
        QFilter[] qFilters30Day = qFiltersOf30Day.build();
        datas = QueryServiceHelper.query(FORM_LOG, "time,cnt,type,successcnt,cost", qFilters30Day, "time desc");
        apiData30Day = datas.stream().collect(Collectors.toList());

        //本年度数据
        QFilter[] qFiltersYear = QFilterUtil.builder().put(TYPE, "=", 9).put(TIME, "=", 0).build();
        apiDataYear = QueryServiceHelper.queryOne(FORM_LOG, "time,cnt,type,successcnt,cost", qFiltersYear);
    }

    /**
     * Sums cnt over type 7 rows whose time is at or after DateUtil.getTimeAt8AM(date), with no
     * upper bound. For example, rows with cnt 5 and 12 give 17, and no rows give 0.
     */
    private int getSumDayByDate(Date date) throws ParseException {
        Long timeAt8AM = DateUtil.getTimeAt8AM(date);

        QFilterUtil.FilterSet qFilter = QFilterUtil.builder().put(TYPE, "=", 7).put(TIME, ">=", timeAt8AM);
        QFilter[] qFilters = qFilter.build();
        DynamicObjectCollection datas = QueryServiceHelper.query(FORM_LOG, "time,cnt", qFilters, "time desc");
        if (CollectionUtil.isNotEmpty(datas)) {
            return datas.stream().mapToInt(it -> it.getInt(CNT)).sum();
        }
        return 0;
    }
}
