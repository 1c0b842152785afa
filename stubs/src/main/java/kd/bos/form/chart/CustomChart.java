// Stand-in for the host platform's custom chart control (kd.bos.form.chart): axes plus line and bar series.
package kd.bos.form.chart;

public class CustomChart extends Chart {

    public Axis createXAxis(String name, AxisType type) {
        return new Axis(this, "xAxis", name, type);
    }

    public Axis createYAxis(String name, AxisType type) {
        return new Axis(this, "yAxis", name, type);
    }

    public LineSeries createLineSeries(String name) {
        return new LineSeries(this, name);
    }

    public BarSeries createBarSeries(String name) {
        return new BarSeries(this, name);
    }
}
