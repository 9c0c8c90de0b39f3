/*
 * Tests the charging-bill report and holds the fixtures that StatisticsReportTest reuses by static
 * import. save builds an entity from JSON and stores it; at turns a date, or a date with a time,
 * into epoch milliseconds; stat writes one openapi_statdata row; apiAndApp stores API 601 and app
 * 501, which rows refer to by id; shown returns each report row as the map the list displays. The
 * tests cover a refresh that counts call logs into stat rows and licence figures, the month, day
 * and detail views with their hidden columns, drill links from month to day to detail to logs, and
 * the header filters and sorts the report allows.
 */
package kd.bos.openapi.form.plugin.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import com.alibaba.fastjson.JSONObject;

import host.Settings;
import host.Store;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.openapi.form.plugin.HostTestBase;
import kd.bos.orm.query.QFilter;
import kd.bos.report.ReportList;

public class ChargingBillReportTest extends HostTestBase {

    public static void save(String entity, String json) {
        Store.save(Store.fromJson(entity, JSONObject.parseObject(json)));
    }

    /**
     * Text longer than 10 characters takes the pattern with hours and minutes; parse stops after
     * the minutes, so trailing seconds are ignored, and both patterns use the default time zone,
     * so a date-only text gives that day's midnight.
     */
    public static long at(String time) throws Exception {
        return new SimpleDateFormat(time.length() > 10 ? "yyyy-MM-dd HH:mm" : "yyyy-MM-dd").parse(time).getTime();
    }

    /**
     * Numbers go into the JSON unquoted; a null api or third becomes a JSON null.
     */
    public static void stat(int type, long time, Object api, Object third, int cnt, int success, int billed, int cost) {
        save("openapi_statdata", "{\"type\":" + type + ",\"time\":" + time + ",\"apiid\":" + api + ",\"thirdid\":" + third
                + ",\"cnt\":" + cnt + ",\"successcnt\":" + success + ",\"billcnt\":" + billed + ",\"cost\":" + cost + "}");
    }

    static void apiAndApp() {
        save("openapi_apilist", "{\"id\":601,\"number\":\"api1\",\"name\":\"Get user\",\"urlformat\":\"/v2/user/get\"}");
        save("openapi_3rdapps", "{\"id\":501,\"number\":\"app1\",\"name\":\"App One\"}");
    }

    /**
     * Uses the list's display form of each row, so dates appear as text and a missing app or API
     * as N/A; the tests compare the maps' toString output.
     */
    static List<Map<String, Object>> shown(FormView view) {
        ReportList list = ((ReportView) view).getReportList();
        List<Map<String, Object>> out = new ArrayList<>();
        for (DynamicObject row : list.getRows()) {
            out.add(list.shown(row));
        }
        return out;
    }

    /**
     * Every log is for API 601 and app number app1; bill is "1" or "0", and an empty error code
     * counts as a success.
     */
    private void log(String opdate, String bill, int cost, String error) {
        save("openapi_log_data", "{\"opdate\":\"" + opdate + "\",\"apiid\":601,\"thirdappname\":\"app1\",\"isbill\":\"" + bill
                + "\",\"timecost\":" + cost + ",\"errorcode\":\"" + error + "\"}");
    }

    @Test
    void refreshCountsTheLogsAndShowsTheLicenceFigures() throws Exception {
        apiAndApp();
        // The two logs on the first day give cnt 2, successcnt 1 (the second carries error 500),
        // billcnt 2 and cost 120 + 80 = 200; the third falls later in the same month and the
        // fourth a year earlier.
        log("2026-11-03 10:15:00", "1", 120, "");
        log("2026-11-03 11:15:00", "1", 80, "500");
        log("2026-11-20 09:00:00", "0", 50, "");
        log("2025-06-01 09:00:00", "1", 50, "");
        // The licence allows 1000 calls within a range of days; the fourth log is billed but falls
        // outside it, so bill_cnt is 2, not 3, and diff_cnt is 1000 - 2 = 998.
        Settings.set("license_cnt", "1000");
        Settings.set("license_datefm", "2026-01-01");
        Settings.set("license_dateto", "2026-12-31");
        FormView view = host.open("openapi_charging_bill", params());
        // Before a refresh no logs have been counted, so no billed calls exist yet.
        assertEquals(0L, view.getModel().getValue("bill_cnt"));
        view.invokeOperation("refresh");
        // J2: day totals, per API and app, hourly; J1: the billed calls within the licence's days
        DynamicObject day = Store.find("openapi_statdata", new QFilter("type", "=", 7), new QFilter("time", "=", at("2026-11-03"))).get(0);
        assertEquals(Arrays.asList(2L, 1L, 2L, 200L), Arrays.asList(day.get("cnt"), day.get("successcnt"), day.get("billcnt"), day.get("cost")));
        DynamicObject perApi = Store.find("openapi_statdata", new QFilter("type", "=", 2), new QFilter("time", "=", at("2026-11-03"))).get(0);
        // The per-API row stores the app as id 501, found from the log's app number app1.
        assertEquals(501L, Store.toId(perApi.get("thirdid")));
        // Expects three type-1 rows before the following day, compared as that count less one
        // against the two hours of calls.
        assertEquals(2, Store.find("openapi_statdata", new QFilter("type", "=", 1), new QFilter("time", "<", at("2026-11-04"))).size() - 1);
        assertEquals(1000L, view.getModel().getValue("license_cnt"));
        assertEquals(2L, view.getModel().getValue("bill_cnt"));
        assertEquals(998L, view.getModel().getValue("diff_cnt"));
        // The licence end date is read as that day's midnight, as at parses it.
        assertEquals(new Date(at("2026-12-31")), view.getModel().getValue("licenseDateTo"));
        // J4 month view: the months' sums, newest first
        assertEquals("[{month_time=2026-11-01, cnt=3, billcnt=2}, {month_time=2025-06-01, cnt=1, billcnt=1}]", shown(view).toString());

        // a second refresh counts again, it does not add
        view.invokeOperation("refresh");
        // The second refresh leaves bill_cnt at 2 rather than 4.
        assertEquals(2L, view.getModel().getValue("bill_cnt"));
    }

    @Test
    void noLicenceGivesNoLicensedCalls() {
        // A day total for now with billcnt 4; with no licence settings license_cnt is 0, diff_cnt
        // is 0 - 4 = -4 and the start date stays null.
        stat(7, System.currentTimeMillis(), null, null, 5, 5, 4, 10);
        FormView view = host.open("openapi_charging_bill", params());
        assertEquals(0L, view.getModel().getValue("license_cnt"));
        assertEquals(4L, view.getModel().getValue("bill_cnt"));
        assertEquals(-4L, view.getModel().getValue("diff_cnt"));
        assertNull(view.getModel().getValue("licenseDateFm"));
    }

    @Test
    void viewsHideTheirColumnsAndQueryTheirRows() throws Exception {
        apiAndApp();
        // Midnight of the current day.
        long today = at(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        stat(7, today, null, null, 4, 4, 3, 40);
        // A day total ten days back, which tells the narrower time option from the wider one.
        stat(7, today - 10 * 86400000L, null, null, 6, 6, 6, 60);
        // Two rows for the same API and app, summed to cnt 4 and billcnt 3 in the detail view; the
        // row with neither API nor app shows N/A.
        stat(2, today, 601, 501, 3, 3, 2, 30);
        stat(2, today, 601, 501, 1, 1, 1, 10);
        stat(2, today, null, null, 2, 2, 2, 20);
        FormView view = host.open("openapi_charging_bill", params());
        ReportList list = ((ReportView) view).getReportList();
        // Type "0" is the month view, which drops the time filter and hides day_time.
        assertEquals("0", view.getPageCache().get("type"));
        assertTrue(((ReportView) view).getQueryParam().getFilter().getQFilters().isEmpty(), "the month view clears the time filter");
        assertTrue(list.getHidden().contains("day_time"));

        // The day listbox switches the type to "1" and hides the API and app columns and
        // month_time.
        host.listbox("day");
        assertEquals("1", view.getPageCache().get("type"));
        assertEquals(new LinkedHashSet<>(Arrays.asList("thirdid", "thirdappnumber", "apiname", "apiid", "apiurl", "month_time")), new LinkedHashSet<>(list.getHidden()));
        host.command("filter time_filter 0");
        host.command("report");
        assertEquals(1, shown(view).size(), "7 days keep today's row only");
        // Option 2 also takes in the row from ten days back.
        host.command("filter time_filter 2");
        host.command("report");
        assertEquals(2, shown(view).size());

        // The detail view groups the type-2 rows by API and app.
        host.listbox("detail");
        host.command("report");
        List<Map<String, Object>> rows = shown(view);
        assertEquals(2, rows.size());
        assertTrue(rows.toString().contains("thirdappnumber=app1, apiname=Get user, apiurl=/v2/user/get, cnt=4, billcnt=3"), rows.toString());
        assertTrue(rows.toString().contains("thirdappnumber=N/A, apiname=N/A, apiurl=N/A, cnt=2, billcnt=2"), rows.toString());
    }

    @Test
    void drillsFromMonthToDayToDetailToTheBilledLogs() throws Exception {
        apiAndApp();
        // Day totals in two different months; the logs below fall on two other days of the first
        // month and are counted in by the refresh each link runs.
        stat(7, at("2026-11-20"), null, null, 1, 1, 0, 5);
        stat(7, at("2026-12-01"), null, null, 7, 7, 7, 70);
        stat(2, at("2026-11-20"), 601, 501, 1, 1, 0, 5);
        log("2026-11-03 10:00:00", "1", 1, "");
        log("2026-11-03 12:00:00", "0", 1, "");
        log("2026-11-04 10:00:00", "1", 1, "");
        FormView view = host.open("openapi_charging_bill", params());
        host.command("report");
        // each link refreshes, counting the logs again (11-03 and 11-04 come from the logs)
        host.link("month_time", 1);
        // Months are listed newest first, so row 1 is the earlier month; its days, newest first,
        // are the stat day (no billed call), a day with one billed log and a day with two logs of
        // which one is billed.
        assertEquals("[{day_time=2026-11-20, cnt=1, billcnt=0}, {day_time=2026-11-04, cnt=1, billcnt=1}, {day_time=2026-11-03, cnt=2, billcnt=1}]",
                shown(view).toString());
        // Row 2 is that last day; the link switches to the detail view (type "2") limited to it.
        host.link("day_time", 2);
        assertEquals("2", view.getPageCache().get("type"));
        assertEquals(1, shown(view).size());
        assertEquals("2026-11-03", shown(view).get(0).get("day_time"));
        // A detail link opens the log list with an empty logTimeFilter, showing only the billed
        // call of that day.
        host.link("day_time", 0);
        ListView logs = (ListView) host.top();
        assertEquals("openapi_log_data", ((ListShowParameter) logs.getFormShowParameter()).getBillFormId());
        assertEquals("", logs.getFormShowParameter().getCustomParam("logTimeFilter"));
        assertEquals(1, logs.rows().size(), "the billed call of that day");

        // the link times are used once: a later refresh shows every day again
        host.close(logs);
        // The day view shows all four days again: three in the first month and one in the other.
        host.listbox("day");
        host.command("report");
        assertEquals(4, shown(view).size());
        // A month_time link in the day view changes nothing and opens nothing.
        host.link("month_time", 0);
        assertEquals("1", view.getPageCache().get("type"), "a month link does nothing in the day view");
        assertEquals(view, host.top());
    }

    @Test
    void headerFiltersAndSortsAreThoseTheReportAllows() {
        // Two day totals at 1000 and 2000 ms after the epoch, with cnt 1 and 5.
        stat(7, 1000L, null, null, 1, 1, 1, 1);
        stat(7, 2000L, null, null, 5, 5, 3, 1);
        FormView view = host.open("openapi_charging_bill", params());
        ReportList list = ((ReportView) view).getReportList();
        // The allowed columns are listed in this order; a column outside them is refused.
        assertEquals("[thirdappnumber, apiid, apiurl, cnt, billcnt]", list.getFilterable().toString());
        assertEquals("[month_time, day_time, cnt, billcnt]", list.getSortable().toString());
        host.command("listbox day");
        host.command("filter time_filter");
        // cnt > 1 leaves only the second row.
        host.command("column cnt > 1");
        host.command("sort cnt asc");
        host.command("report");
        assertEquals(1, list.getRows().size());
        // Sorting by a column outside the sortable list fails as the command is given.
        assertThrows(IllegalArgumentException.class, () -> host.command("sort apiname"));
        // A non-numeric value for a count column is accepted by the command, but running the
        // report throws.
        host.command("column billcnt = many");
        assertThrows(NumberFormatException.class, () -> host.command("report"));
    }

    @Test
    void countFiltersActOnTheMonthSums() throws Exception {
        // Two rows of cnt 3 in the same month: neither passes cnt > 4 alone, but their month sum
        // of 6 does, so the filter acts after summing.
        stat(7, at("2026-11-03"), null, null, 3, 3, 2, 1);
        stat(7, at("2026-11-20"), null, null, 3, 3, 2, 1);
        FormView view = host.open("openapi_charging_bill", params());
        host.command("column cnt > 4");
        host.command("report");
        assertEquals("[{month_time=2026-11-01, cnt=6, billcnt=4}]", shown(view).toString());
    }
}
