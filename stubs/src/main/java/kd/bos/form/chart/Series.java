// Stand-in for the host platform's chart series (kd.bos.form.chart): its name, style properties and values, recorded on its chart.
package kd.bos.form.chart;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

public class Series {

    protected final Chart chart;
    protected final String name;
    private final Map<String, Object> props = new LinkedHashMap<>();

    Series(Chart chart, String name) {
        this.chart = chart;
        this.name = name;
    }

    public void setPropValue(String prop, Object value) {
        props.put(prop, value);
    }

    protected void data(Object[] values) {
        chart.record(getClass().getSimpleName() + " " + name + " " + Arrays.toString(values));
    }
}
