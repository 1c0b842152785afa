// Stand-in for the host platform's horizontal chart alignment (kd.bos.form.chart).
package kd.bos.form.chart;

public enum XAlign {
    left, center, right
}
