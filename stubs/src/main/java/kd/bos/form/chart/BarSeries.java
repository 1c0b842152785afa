// Stand-in for the host platform's bar series (kd.bos.form.chart).
package kd.bos.form.chart;

public class BarSeries extends Series {

    BarSeries(Chart chart, String name) {
        super(chart, name);
    }

    public void setData(Number[] values) {
        data(values);
    }

    public void setColor(String color) {
        setPropValue("color", color);
    }
}
