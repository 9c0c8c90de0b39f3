package kd.bos.openapi.form.plugin;

import static kd.bos.openapi.form.plugin.report.ChargingBillReportTest.at;
import static kd.bos.openapi.form.plugin.report.ChargingBillReportTest.save;
import static kd.bos.openapi.form.plugin.report.ChargingBillReportTest.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;

import org.junit.jupiter.api.Test;

import host.Settings;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.chart.PointLineChart;
import kd.bos.form.control.Label;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;

/**
 * Checks the call-statistics dashboard, the trend card, the slow-call list and the call-log list
 * against statistic and log rows stored on the test host. Rows are written with the stat and save
 * helpers of ChargingBillReportTest. For stat, the first argument is the row kind, the second its
 * time in milliseconds, then the API id and the app id, and the next two counts feed the chart's
 * two series. Each test reads label texts and the last points of the pointlinechartap series.
 */
class CallStatisticsListsTest extends HostTestBase {

    private static final long DAY = 86400000L;
    private static final long HOUR = 3600000L;

    /**
     * The start of today's date, formatted in the default time zone and turned into milliseconds
     * by at().
     */
    private static long today() throws Exception {
        return at(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
    }

    /**
     * Likewise the start of the current hour.
     */
    private static long thisHour() throws Exception {
        return at(new SimpleDateFormat("yyyy-MM-dd HH:00").format(new Date()));
    }

    /**
     * The last points values of a series as text, for example "[4, 3]" for the two most recent
     * hours.
     */
    private static String last(FormView view, int series, int points) {
        Number[] data = ((PointLineChart) view.getControl("pointlinechartap")).getSeries().get(series).getData();
        return Arrays.toString(Arrays.copyOfRange(data, data.length - points, data.length));
    }

    private static String text(FormView view, String label) {
        return ((Label) view.getControl(label)).getText();
    }

    @Test
    void dashboardCountsAndChartsTheCalls() throws Exception {
        long today = today();
        // The counter labels sum kind-7 rows: today is 5, the week is 5+7=12 (three days back),
        // the month is 5+7+11=23 (twenty days back, while forty days back is out), and the year
        // label shows the kind-9 row's 99.
        stat(7, today, null, null, 5, 5, 0, 0);
        stat(7, today - 3 * DAY, null, null, 7, 7, 0, 0);
        stat(7, today - 20 * DAY, null, null, 11, 11, 0, 0);
        stat(7, today - 40 * DAY, null, null, 13, 13, 0, 0);
        stat(9, 0, null, null, 99, 99, 0, 0);
        // Hourly kind-1 rows feed the default 24-point chart: series 0 takes the first count (4 an
        // hour ago, 3 now) and series 1 the second count (4, 2).
        stat(1, thisHour(), null, null, 3, 2, 0, 0);
        stat(1, thisHour() - HOUR, null, null, 4, 4, 0, 0);
        stat(1, thisHour() - 30 * HOUR, null, null, 8, 8, 0, 0);
        // Per-API kind-2 rows feed the 30-day view: today's 2 (one minute past midnight) and 6 sum
        // to 8, and yesterday's 1 stays on its own day.
        stat(2, today + 60000, 601, null, 2, 1, 0, 0);
        stat(2, today, 602, null, 6, 6, 0, 0);
        stat(2, today - DAY, 601, null, 1, 1, 0, 0);
        FormView view = host.open("openapi_statdata_list", params());
        assertEquals(Arrays.asList("5", "12", "23", "99"),
                Arrays.asList(text(view, "labtoday"), text(view, "labweek"), text(view, "labmonth"), text(view, "labyear")));
        PointLineChart chart = view.getControl("pointlinechartap");
        assertEquals(24, chart.getXAxis().getCategorys().size());
        assertEquals("[4, 3]", last(view, 0, 2), "the last two hours; 30 hours ago is left out");
        assertEquals("[4, 2]", last(view, 1, 2));

        // Choosing day stores the choice in the page cache and redraws the chart once.
        host.listbox("day");
        assertEquals("day", view.getPageCache().get("listbox"));
        assertEquals(30, chart.getXAxis().getCategorys().size());
        assertEquals("[1, 8]", last(view, 0, 2), "the APIs' rows summed per day");
        assertEquals(1, chart.getRefreshed());
    }

    @Test
    void todaysCallsCountWhereTheHostIsAheadOfUtc() throws Exception {
        TimeZone zone = TimeZone.getDefault();
        // Under UTC+8, local midnight falls on the previous UTC day. The row seven days back is
        // outside the week (5) but inside the month (5+2=7). The old zone is restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Asia/Shanghai"));
        try {
            stat(7, today(), null, null, 5, 5, 0, 0);
            stat(7, today() - 7 * DAY, null, null, 2, 2, 0, 0);
            FormView view = host.open("openapi_statdata_list", params());
            assertEquals(Arrays.asList("5", "5", "7"), Arrays.asList(text(view, "labtoday"), text(view, "labweek"), text(view, "labmonth")));
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    void noStatisticsShowZeros() {
        FormView view = host.open("openapi_statdata_list", params());
        assertEquals(Arrays.asList("0", "0", "0", "0"),
                Arrays.asList(text(view, "labtoday"), text(view, "labweek"), text(view, "labmonth"), text(view, "labyear")));
        assertEquals("[0, 0]", last(view, 0, 2));
        // With no statistics stored, the error-code report also returns no rows.
        FormView report = host.open("openapi_errorcode_report", params());
        host.command("report");
        assertEquals(0, ((kd.bos.mvc.report.ReportView) report).getReportList().getRows().size());
    }

    @Test
    void fastSearchAndFilterNarrowTheCharts() throws Exception {
        save("openapi_apilist", "{\"id\":601,\"number\":\"api1\",\"name\":\"Get user\"}");
        save("openapi_apilist", "{\"id\":602,\"number\":\"api2\",\"name\":\"Save user\"}");
        long today = today();
        stat(2, today, 601, 501, 2, 2, 0, 0);
        stat(2, today, 602, 502, 6, 6, 0, 0);
        FormView view = host.open("openapi_statdata_list", params());
        host.listbox("day");
        // A fast search keeps its pattern, with % wildcards, in the page cache under fastQfilter,
        // and the day chart then shows only api2's 6. An empty search clears the pattern, and the
        // chart goes back to 2+6=8.
        host.command("search api2");
        assertEquals("api2", view.getPageCache().get("fastQfilter").replace("%", ""));
        assertEquals("[6]", last(view, 0, 1), "the searched API's calls");
        host.command("search");
        assertNull(view.getPageCache().get("fastQfilter"));
        assertEquals("[8]", last(view, 0, 1));
        // Filtering on app 501 and choosing the day view again leaves only that app's 2 calls.
        host.command("filter thirdid 501");
        host.listbox("day");
        assertEquals("[2]", last(view, 0, 1), "the chosen app's calls");
    }

    @Test
    void trendCardDrawsDaysOrHoursAndRefreshes() throws Exception {
        stat(7, today(), null, null, 9, 8, 0, 0);
        stat(7, today() - DAY, null, null, 4, 4, 0, 0);
        stat(1, thisHour(), null, null, 2, 1, 0, 0);
        FormView view = host.open("openapi_invoketrend_card", params());
        // The card starts on days (yesterday 4, today 9). Hours show this hour's two counts.
        // Refresh returns to the day view, with day still marked as selected.
        assertEquals("[4, 9]", last(view, 0, 2));
        host.listbox("hour");
        assertEquals("[2]", last(view, 0, 1));
        assertEquals("[1]", last(view, 1, 1));
        host.click("refresh");
        assertEquals("[4, 9]", last(view, 0, 2));
        assertEquals("listbox *day=\"日\" hour=\"时\"", view.getControl("listboxap").describe());
    }

    @Test
    void slowCallsOfTheDayBeforeAboveTheThreshold() throws Exception {
        long today = today();
        // The slow-call record, created at 09:00 today, links to API 601's log rows of the day
        // before; the row after midnight and the row of API 602 are left out.
        save("openapi_costdata", "{\"id\":701,\"apiid\":601,\"createtime\":" + (today + 9 * HOUR) + "}");
        save("openapi_log_data", "{\"opdate\":" + (today - 15 * HOUR) + ",\"apiid\":601,\"timecost\":15000}");
        save("openapi_log_data", "{\"opdate\":" + (today - 14 * HOUR) + ",\"apiid\":601,\"timecost\":25000}");
        save("openapi_log_data", "{\"opdate\":" + (today - 13 * HOUR) + ",\"apiid\":601,\"timecost\":500}");
        save("openapi_log_data", "{\"opdate\":" + (today - 12 * HOUR) + ",\"apiid\":602,\"timecost\":50000}");
        save("openapi_log_data", "{\"opdate\":" + (today + HOUR) + ",\"apiid\":601,\"timecost\":50000}");
        FormView costs = host.open("openapi_costdata_list", params());
        host.link("apiid", 0);
        ListView logs = (ListView) host.top();
        assertEquals("true", logs.getFormShowParameter().getCustomParam("costData"));
        assertTrue(logs.describe().contains("  filter opdate = "), "no default date range");
        // By default the 15000 and 25000 calls count as slow and the 500 call does not; with the
        // threshold at 20000, only the 25000 call remains.
        assertEquals(2, logs.rows().size());
        host.close(logs);
        Settings.set("costdata_threshold", "20000");
        host.link("apiid", 0);
        assertEquals(1, ((ListView) host.top()).rows().size());
        // The log list opens as a child of the cost list.
        assertEquals(costs, host.top().getParentView());
    }

    @Test
    void logListOpensTheAsyncRequestReadOnly() throws Exception {
        save("open_asyncdata", "{\"id\":901,\"number\":\"req1\"}");
        save("openapi_log_data", "{\"id\":801,\"opdate\":" + (today() + HOUR) + ",\"asyncreqid\":901}");
        FormView list = host.open("openapi_log_data_list", params());
        // The log list filters to today by default; a link on the async request id opens that
        // open_asyncdata record read-only, by its pk.
        assertTrue(list.describe().contains("  filter opdate = 13"), "today by default");
        host.link("asyncreqid", 0);
        BillShowParameter p = (BillShowParameter) host.top().getFormShowParameter();
        assertEquals("open_asyncdata", p.getFormId());
        assertEquals(901L, p.getPkId());
        assertEquals(OperationStatus.VIEW, p.getStatus());
        host.close(host.top());
        // A link on any other column opens no form, so the list stays on top.
        host.link("opdate", 0);
        assertEquals(list, host.top(), "other links open nothing");
    }
}
