// Stand-in for the host platform's line series (kd.bos.form.chart).
package kd.bos.form.chart;

public class LineSeries extends Series {

    LineSeries(Chart chart, String name) {
        super(chart, name);
    }

    public void setData(Number[] values) {
        data(values);
    }

    public void setLineColor(String color) {
        setPropValue("lineColor", color);
    }

    public void setItemColor(String color) {
        setPropValue("itemColor", color);
    }

    public void setSmooth(boolean smooth) {
        setPropValue("smooth", smooth);
    }
}
