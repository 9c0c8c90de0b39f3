/*
 * Buckets the rows by hour or day in an insertion-ordered map of zero-filled sum pairs keyed by
 * bucket start in milliseconds, then draws the bucket labels as x-axis categories and the two sums
 * as line series. The labels and the map are filled in the same loop, so point i of each series
 * belongs to label i.
 */
package kd.bos.openapi.form.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.chart.AxisType;
import kd.bos.form.chart.LineSeries;
import kd.bos.form.chart.PointLineChart;
import kd.bos.openapi.common.util.DateUtil;

/**
 * Draws the call trend of statistics rows (fields time, cnt, successcnt) on a point-line chart: type 1 gives the
 * last 24 hours, one point an hour; 7 the last 30 days, one point a day. Rows are summed per hour or day whatever
 * their order; rows outside the range are left out and empty periods show 0.
 */
public class CustomChartHelper {

    private static final String PROJECT = "bos-open-formplugin";

    /**
     * Any type other than 1 gets the daily layout, not only 7.
     */
    public void drawChart(PointLineChart chart, List<DynamicObject> rows, int type) {
        boolean hourly = type == 1;
        int periods = hourly ? 24 : 30;
        SimpleDateFormat label = new SimpleDateFormat(hourly ? "HH:00" : "MM-dd");
        Map<Long, long[]> points = new LinkedHashMap<>();
        try {
            // The first bucket lies periods - 1 steps back, so the current period is the last
            // point: hourly, 1 - 24 = -23 hours back gives 24 buckets.
            Date first = hourly ? DateUtil.getDateWithoutMinute(DateUtil.getDateAdd(new Date(), Calendar.HOUR, 1 - periods))
                    : DateUtil.getDateWithoutHour(DateUtil.getDateAdd(new Date(), Calendar.DAY_OF_YEAR, 1 - periods));
            List<String> categories = new ArrayList<>();
            for (int i = 0; i < periods; i++) {
                Date at = DateUtil.getDateAdd(first, hourly ? Calendar.HOUR : Calendar.DAY_OF_YEAR, i);
                points.put(at.getTime(), new long[2]);
                categories.add(label.format(at));
            }
            for (DynamicObject row : rows) {
                Date time = new Date(row.getLong("time"));
                // The row time is truncated like the bucket starts, so times in the same period
                // give equal keys; a time outside the range finds no key and its row is skipped.
                long[] sums = points.get((hourly ? DateUtil.getDateWithoutMinute(time) : DateUtil.getDateWithoutHour(time)).getTime());
                if (sums != null) {
                    sums[0] += row.getLong("cnt");
                    sums[1] += row.getLong("successcnt");
                }
            }
            // Clearing first stops a redraw from stacking axes and series on an earlier drawing.
            chart.clearData();
            chart.createXAxis(hourly ? ResManager.loadKDString("时", "CustomChartHelper_0", PROJECT)
                    : ResManager.loadKDString("日", "CustomChartHelper_1", PROJECT), AxisType.category).setCategorys(categories);
            chart.createYAxis(ResManager.loadKDString("次数", "CustomChartHelper_2", PROJECT), AxisType.value);
            series(chart, ResManager.loadKDString("调用次数", "CustomChartHelper_3", PROJECT), points, 0);
            series(chart, ResManager.loadKDString("成功次数", "CustomChartHelper_4", PROJECT), points, 1);
        } catch (ParseException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Slot 0 of each bucket holds the cnt sum and slot 1 the successcnt sum.
     */
    private static void series(PointLineChart chart, String name, Map<Long, long[]> points, int at) {
        Number[] data = new Number[points.size()];
        int i = 0;
        for (long[] sums : points.values()) {
            data[i++] = sums[at];
        }
        LineSeries s = chart.createSeries(name);
        s.setData(data);
    }
}
