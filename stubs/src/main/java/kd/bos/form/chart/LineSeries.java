// Stand-in for the platform: a named series of a point-line chart.
package kd.bos.form.chart;

import java.util.Arrays;

public class LineSeries {

    private final String name;

    private Number[] data = new Number[0];

    public LineSeries(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public Number[] getData() {
        return data;
    }

    public void setData(Number[] data) {
        this.data = data;
    }

    @Override
    public String toString() {
        return name + " " + Arrays.toString(data);
    }
}
