// Stand-in for the host platform's pie series (kd.bos.form.chart).
package kd.bos.form.chart;

public class PieSeries extends Series {

    PieSeries(Chart chart, String name) {
        super(chart, name);
    }

    public void setData(ItemValue[] values) {
        data(values);
    }
}
