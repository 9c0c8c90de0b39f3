package kd.bos.openapi.base.statdata;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.openapi.common.util.DateUtil;
import kd.bos.openapi.common.util.StringUtil;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Counts the API call logs (openapi_log_data) into the call statistics (openapi_statdata): hourly totals (type 1),
 * daily rows per API and third-party app (type 2), daily totals with the billed calls (type 7), and this year's
 * total (type 9, time 0). Hours and days start at local midnight and the whole hour. A call succeeded when its log
 * has no error code ("" or "0"); it is billed when isbill is "1"; its cost is its timecost.
 */
public class ApiAggrService {

    private static final String STATDATA = "openapi_statdata";

    /**
     * Counts all logs (all) or those of today; the rows of the hours and days counted are replaced, the others kept.
     * Returns the number of logs counted.
     */
    public int start(boolean all) {
        try {
            QFilter[] filters = all ? new QFilter[0]
                    : new QFilter[]{new QFilter("opdate", ">=", DateUtil.getDateWithoutHour(new Date()))};
            Map<List<Object>, long[]> buckets = new LinkedHashMap<>();
            Map<String, Object> thirdIds = new HashMap<>();
            int counted = 0;
            for (DynamicObject log : QueryServiceHelper.query("openapi_log_data", "opdate,apiid,thirdappname,errorcode,isbill,timecost", filters)) {
                Date opdate = log.getDate("opdate");
                if (opdate == null) {
                    continue;
                }
                counted++;
                String number = log.getString("thirdappname");
                Object third = StringUtil.isEmpty(number) ? null : thirdIds.computeIfAbsent(number, ApiAggrService::thirdId);
                String code = log.getString("errorcode");
                long[] one = {1, StringUtil.isEmpty(code) || "0".equals(code) ? 1 : 0, "1".equals(log.getString("isbill")) ? 1 : 0,
                        log.getLong("timecost")};
                long day = DateUtil.getDateWithoutHour(opdate).getTime();
                add(buckets, one, 1, DateUtil.getDateWithoutMinute(opdate).getTime(), null, null);
                add(buckets, one, 2, day, log.get("apiid"), third);
                add(buckets, one, 7, day, null, null);
            }
            Set<List<Object>> replaced = new LinkedHashSet<>();
            List<DynamicObject> rows = new ArrayList<>();
            for (Map.Entry<List<Object>, long[]> b : buckets.entrySet()) {
                List<Object> key = b.getKey();
                replaced.add(key.subList(0, 2));
                rows.add(row(key.get(0), key.get(1), key.get(2), key.get(3), b.getValue()));
            }
            for (List<Object> typeTime : replaced) {
                DeleteServiceHelper.delete(STATDATA, new QFilter[]{new QFilter("type", "=", typeTime.get(0)), new QFilter("time", "=", typeTime.get(1))});
            }
            SaveServiceHelper.save(rows.toArray(new DynamicObject[0]));
            countYear();
            return counted;
        } catch (ParseException e) {
            throw new IllegalStateException("cannot count the call statistics", e);
        }
    }

    private static void add(Map<List<Object>, long[]> buckets, long[] one, int type, long time, Object apiId, Object thirdId) {
        List<Object> key = new ArrayList<>();
        key.add(type);
        key.add(time);
        key.add(apiId);
        key.add(thirdId);
        long[] sums = buckets.computeIfAbsent(key, k -> new long[one.length]);
        for (int i = 0; i < one.length; i++) {
            sums[i] += one[i];
        }
    }

    private static Object thirdId(String number) {
        DynamicObject app = QueryServiceHelper.queryOne("openapi_3rdapps", "id", new QFilter[]{new QFilter("number", "=", number)});
        return app == null ? null : app.get("id");
    }

    private static DynamicObject row(Object type, Object time, Object apiId, Object thirdId, long[] sums) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(STATDATA);
        row.set("type", type);
        row.set("time", time);
        row.set("apiid", apiId);
        row.set("thirdid", thirdId);
        row.set("cnt", sums[0]);
        row.set("successcnt", sums[1]);
        row.set("billcnt", sums[2]);
        row.set("cost", sums[3]);
        return row;
    }

    /** The year row: the calls of this year's daily totals. */
    private static void countYear() {
        Calendar start = Calendar.getInstance();
        start.setTime(DateUtil.getDateWithFirstDay(new Date()));
        start.set(Calendar.MONTH, Calendar.JANUARY);
        long[] sums = new long[4];
        for (DynamicObject day : QueryServiceHelper.query(STATDATA, "cnt,successcnt,billcnt,cost",
                new QFilter[]{new QFilter("type", "=", 7), new QFilter("time", ">=", start.getTimeInMillis())})) {
            sums[0] += day.getLong("cnt");
            sums[1] += day.getLong("successcnt");
            sums[2] += day.getLong("billcnt");
            sums[3] += day.getLong("cost");
        }
        DeleteServiceHelper.delete(STATDATA, new QFilter[]{new QFilter("type", "=", 9)});
        SaveServiceHelper.save(new DynamicObject[]{row(9, 0L, null, null, sums)});
    }
}
