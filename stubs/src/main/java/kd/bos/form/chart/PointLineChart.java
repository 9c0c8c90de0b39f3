// Stand-in for the platform: a point-line chart; it shows its x axis labels and its series.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;

public class PointLineChart extends Control {

    private Axis xAxis;

    private final List<Axis> yAxes = new ArrayList<>();

    private final List<LineSeries> series = new ArrayList<>();

    private int refreshed;

    public void clearData() {
        xAxis = null;
        yAxes.clear();
        series.clear();
    }

    public Axis createXAxis(String name, AxisType type) {
        xAxis = new Axis(name, type);
        return xAxis;
    }

    public Axis createYAxis(String name, AxisType type) {
        Axis y = new Axis(name, type);
        yAxes.add(y);
        return y;
    }

    public LineSeries createSeries(String name) {
        LineSeries s = new LineSeries(name);
        series.add(s);
        return s;
    }

    public Axis getXAxis() {
        return xAxis;
    }

    public List<LineSeries> getSeries() {
        return series;
    }

    /**
     * This stub only counts calls; the platform's refresh sends the chart's axes and series to the
     * client.
     */
    public void refresh() {
        refreshed++;
    }

    public int getRefreshed() {
        return refreshed;
    }

    @Override
    public String describe() {
        if (xAxis == null) {
            return null;
        }
        StringBuilder s = new StringBuilder("chart x " + xAxis.getCategorys());
        for (LineSeries l : series) {
            s.append("\n      ").append(l);
        }
        return s.toString();
    }
}
