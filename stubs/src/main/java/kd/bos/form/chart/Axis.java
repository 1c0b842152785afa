// Stand-in for the host platform's chart axis (kd.bos.form.chart): its name, type, categories and style properties.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Axis {

    private final Chart chart;
    private final String which;
    private final Map<String, Object> props = new LinkedHashMap<>();

    Axis(Chart chart, String which, String name, AxisType type) {
        this.chart = chart;
        this.which = which;
        chart.record(which + " " + type + " " + name);
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    public void setCategorys(String[] categories) {
        chart.record(which + " categories " + Arrays.toString(categories));
    }
}
