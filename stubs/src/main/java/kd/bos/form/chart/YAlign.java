// Stand-in for the host platform's vertical chart alignment (kd.bos.form.chart).
package kd.bos.form.chart;

public enum YAlign {
    top, middle, bottom
}
