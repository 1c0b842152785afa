// Stand-in for the host platform's chart margin side (kd.bos.form.chart).
package kd.bos.form.chart;

public enum Position {
    left, top, right, bottom
}
