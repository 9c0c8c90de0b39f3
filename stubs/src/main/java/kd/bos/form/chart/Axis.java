// Stand-in for the platform: a chart axis; a category axis holds its labels.
package kd.bos.form.chart;

import java.util.ArrayList;
import java.util.List;

public class Axis {

    private final String name;

    private final AxisType type;

    private List<String> categorys = new ArrayList<>();

    public Axis(String name, AxisType type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public AxisType getType() {
        return type;
    }

    public List<String> getCategorys() {
        return categorys;
    }

    public void setCategorys(List<String> categorys) {
        this.categorys = categorys;
    }
}
