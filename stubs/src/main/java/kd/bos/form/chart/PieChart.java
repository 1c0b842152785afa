// Stand-in for the host platform's pie chart control (kd.bos.form.chart).
package kd.bos.form.chart;

public class PieChart extends Chart {

    public PieSeries createPieSeries(String name) {
        return new PieSeries(this, name);
    }
}
