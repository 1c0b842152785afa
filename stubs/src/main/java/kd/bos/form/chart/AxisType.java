// Stand-in for the host platform's chart axis type (kd.bos.form.chart).
package kd.bos.form.chart;

public enum AxisType {
    category, value
}
