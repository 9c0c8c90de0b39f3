/*
 * Tests the statistics report and the error-code report, reusing the charging-bill fixtures.
 * rows() runs before each test: it adds a second API 602 and writes per-API stat rows for today,
 * yesterday and 20 days back, plus today's day total. report opens the statistics report, sets a
 * time option and runs it. The tests check the day, app, API and detail groupings with derived
 * fail counts, average costs and success rates, header filters, drill links to logs with their
 * logTimeFilter, and the counting of error codes.
 */
package kd.bos.openapi.form.plugin.report;

import static kd.bos.openapi.form.plugin.report.ChargingBillReportTest.apiAndApp;
import static kd.bos.openapi.form.plugin.report.ChargingBillReportTest.at;
import static kd.bos.openapi.form.plugin.report.ChargingBillReportTest.save;
import static kd.bos.openapi.form.plugin.report.ChargingBillReportTest.shown;
import static kd.bos.openapi.form.plugin.report.ChargingBillReportTest.stat;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.mvc.form.FormView;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.report.ReportView;
import kd.bos.openapi.form.plugin.HostTestBase;
import kd.bos.report.ReportList;

class StatisticsReportTest extends HostTestBase {

    private static final long DAY = 86400000L;

    /**
     * Midnight of the current day in epoch milliseconds, set by rows().
     */
    private long today;

    @BeforeEach
    void rows() throws Exception {
        apiAndApp();
        save("openapi_apilist", "{\"id\":602,\"number\":\"api2\",\"name\":\"Save user\",\"urlformat\":\"/v2/user/save\"}");
        today = at(new SimpleDateFormat("yyyy-MM-dd").format(new Date()));
        // Today's two per-API rows sum to cnt 30, success 23 and cost 600, the same as today's day
        // total; yesterday's row has no app, and the row from 20 days back falls outside the 7-day
        // option.
        stat(2, today, 601, 501, 20, 18, 0, 500);
        stat(2, today, 602, 501, 10, 5, 0, 100);
        stat(2, today - DAY, 601, null, 4, 4, 0, 40);
        stat(2, today - 20 * DAY, 601, 501, 6, 3, 0, 60);
        stat(7, today, null, null, 30, 23, 0, 600);
    }

    /**
     * Opens the report, applies the given time option and runs it; tests use "2", which the
     * asserts treat as 7 days.
     */
    private FormView report(String time) {
        FormView view = host.open("openapi_statdata_report", params());
        host.command("filter time " + time);
        host.command("report");
        return view;
    }

    @Test
    void groupsByDayAppApiAndDetailWithSumsAndRates() {
        FormView view = report("2");
        // Today: failcnt 30 - 23 = 7, costavg 600 / 30 = 20, rate 23 / 30 = 76.67%; yesterday: 40
        // / 4 = 10 and 4 / 4 = 100.00%.
        assertEquals("[{date=" + new SimpleDateFormat("yyyy-MM-dd").format(new Date(today))
                + ", cnt=30, successcnt=23, failcnt=7, costavg=20, success_rate=76.67%}, {date="
                + new SimpleDateFormat("yyyy-MM-dd").format(new Date(today - DAY)) + ", cnt=4, successcnt=4, failcnt=0, costavg=10, success_rate=100.00%}]",
                shown(view).toString(), "7 days leave out the row of 20 days ago");

        // The app grouping sums today's two rows under app1, and yesterday's row without an app
        // shows N/A.
        host.listbox("3rd");
        assertEquals("[{thirdappnumber=app1, thirdappname=App One, apiservicetype=null, cnt=30, successcnt=23, failcnt=7, costavg=20, success_rate=76.67%},"
                + " {thirdappnumber=N/A, thirdappname=N/A, apiservicetype=null, cnt=4, successcnt=4, failcnt=0, costavg=10, success_rate=100.00%}]",
                shown(view).toString(), "the new grouping shows as soon as it is chosen");

        // API 601 is today's 20 plus yesterday's 4 = 24, success 22, fail 2, cost 540 / 24 = 22.5
        // shown as 22, rate 22 / 24 = 91.67%; API 602 is 10, 5, 100 / 10 = 10 and 50.00%.
        host.listbox("api");
        assertEquals("[{apiname=Get user, apiurl=/v2/user/get, apiservicetype=null, cnt=24, successcnt=22, failcnt=2, costavg=22, success_rate=91.67%},"
                + " {apiname=Save user, apiurl=/v2/user/save, apiservicetype=null, cnt=10, successcnt=5, failcnt=5, costavg=10, success_rate=50.00%}]",
                shown(view).toString());

        host.listbox("detail");
        // Within 7 days the detail view shows each of the three stored rows, and no third-app
        // column other than thirdid is hidden.
        assertEquals(3, shown(view).size());
        ReportList list = ((ReportView) view).getReportList();
        assertEquals(0, list.getHidden().stream().filter(c -> c.startsWith("third") && !"thirdid".equals(c)).count());

        // 30 days take in the row from 20 days back, giving four rows.
        host.command("filter time 3");
        host.command("report");
        assertEquals(4, shown(view).size(), "30 days");
        host.command("filter third.name app");
        host.command("report");
        assertEquals(0, shown(view).size(), "name or number equal to app");
        // app1 matches the app number, leaving the three rows for app 501.
        host.command("filter third.name app1");
        host.command("report");
        assertEquals(3, shown(view).size());
    }

    @Test
    void headerFiltersUseTheChosenComparison() {
        FormView view = report("2");
        host.listbox("api");
        // Checked per stored row before grouping: today's rows fail 2 and 5 times, yesterday's
        // none, so both APIs remain.
        host.command("column failcnt >= 2");
        host.command("report");
        assertEquals(2, shown(view).size(), "per stored row: 20-18 and 10-5");
        // Only Get user's average is above 20.
        host.command("column costavg > 20");
        host.command("report");
        assertEquals(1, shown(view).size());
        assertEquals("Get user", shown(view).get(0).get("apiname"));
        // Save user's URL contains save, so an empty result follows only if the earlier column
        // conditions still apply.
        host.command("column apiurl LIKE save");
        host.command("report");
        assertEquals(0, shown(view).size());
    }

    @Test
    void countFiltersActOnTheSummedRows() {
        FormView view = report("2");
        // The condition is met by today's summed 30, not by its stored 20 and 10; yesterday's 4
        // drops out.
        host.command("column cnt > 25");
        host.command("report");
        assertEquals(1, shown(view).size(), "today's 20 and 10 calls");
        assertEquals(30L, shown(view).get(0).get("cnt"));
        // Switching to the app grouping keeps the condition and shows app1 with its 30 calls.
        host.listbox("3rd");
        assertEquals(1, shown(view).size());
        assertEquals("app1", shown(view).get(0).get("thirdappnumber"));
    }

    @Test
    void drillsToTheLogsOfTheDayApiOrApp() throws Exception {
        // Logs one hour after and one hour before today's midnight for API 601 and app1, and one
        // two hours after for API 602 and app2.
        save("openapi_log_data", "{\"opdate\":" + (today + 3600000L) + ",\"apiid\":601,\"thirdappname\":\"app1\"}");
        save("openapi_log_data", "{\"opdate\":" + (today - 3600000L) + ",\"apiid\":601,\"thirdappname\":\"app1\"}");
        save("openapi_log_data", "{\"opdate\":" + (today + 7200000L) + ",\"apiid\":602,\"thirdappname\":\"app2\"}");
        FormView view = report("2");
        // The date link opens today's logs for both APIs; the log before midnight is left out.
        host.link("date", 0);
        ListView logs = (ListView) host.top();
        assertEquals(2, logs.rows().size(), "today's calls");
        host.close(logs);

        host.listbox("detail");
        // The detail link narrows today's logs to API 601 and app1.
        host.link("date", 0);
        assertEquals(1, ((ListView) host.top()).rows().size(), "today's calls of that API and app");
        host.close(host.top());
        assertTrue(String.valueOf(((ReportView) view).getReportList().getRows().size()).matches("[1-9]"));

        host.listbox("api");
        // Under option "2" the link passes logTimeFilter "10", and the list applies it as an
        // opdate filter; option "5" passes "24".
        host.link("apiurl", 0);
        logs = (ListView) host.top();
        assertEquals("10", logs.getFormShowParameter().getCustomParam("logTimeFilter"), "7 days give this week");
        assertTrue(logs.describe().contains("  filter opdate = 10"));
        host.close(logs);
        host.command("filter time 5");
        host.command("report");
        host.link("apiurl", 0);
        assertEquals("24", host.top().getFormShowParameter().getCustomParam("logTimeFilter"));
    }

    @Test
    void errorCodesAreCountedWithinTheTimeFilterAndDrillToTheirLogs() {
        long now = System.currentTimeMillis();
        // Four error-500 logs: two now, one three days back and one a millisecond before today's
        // midnight; plus one error-404 log now.
        for (long opdate : new long[]{now, now, now - 3 * DAY, today - 1}) {
            save("openapi_log_data", "{\"opdate\":" + opdate + ",\"errorcode\":\"500\",\"opdesc\":\"server error\",\"cloudname\":\"base\",\"apiname\":\"Get user\",\"appname\":\"bos\",\"opname\":\"query\"}");
        }
        save("openapi_log_data", "{\"opdate\":" + now + ",\"errorcode\":\"404\",\"opdesc\":\"not found\"}");
        FormView view = host.open("openapi_errorcode_report", params());
        // The default counts only today, so 500 has 2 calls and 404 has 1; fields a log lacks come
        // back null.
        host.command("report");
        assertEquals("[{errorcode=500, cloudname=base, invoke_count=2, opdesc=server error, apiname=Get user, appname=bos, opname=query},"
                + " {errorcode=404, cloudname=null, invoke_count=1, opdesc=not found, apiname=null, appname=null, opname=null}]",
                shown(view).toString(), "today: yesterday's call is not counted");
        // Option 1 takes in the older two logs, giving 500 four calls, listed first by the
        // descending sort.
        host.command("filter time_filter 1");
        host.command("sort invoke_count desc");
        host.command("report");
        assertEquals(4L, shown(view).get(0).get("invoke_count"));
        // LIKE 40 keeps only error 404.
        host.command("column errorcode LIKE 40");
        host.command("report");
        assertEquals(1, shown(view).size());

        // Under option 1 the link passes logTimeFilter "10" and lists the single 404 log.
        host.link("opdesc", 0);
        ListView logs = (ListView) host.top();
        assertEquals("10", logs.getFormShowParameter().getCustomParam("logTimeFilter"));
        assertEquals(1, logs.rows().size());
        host.close(logs);
        // A time_filter command with no value clears the filter, and the link then passes "13".
        host.command("filter time_filter");
        host.command("report");
        host.link("opdesc", 0);
        assertEquals("13", host.top().getFormShowParameter().getCustomParam("logTimeFilter"), "no time filter gives today");
    }
}
