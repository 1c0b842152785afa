// Stand-in for the host platform's chart control (kd.bos.form.chart): keeps its settings and records the axes, series and values it is given.
package kd.bos.form.chart;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.form.control.Control;

public class Chart extends Control {

    private final Map<String, Object> props = new LinkedHashMap<>();

    void record(String what) {
        send(what);
    }

    public void clearData() {
        send("clearData");
    }

    public void setName(LocaleString name) {
        props.put("name", String.valueOf(name));
        send("name " + name);
    }

    public void setShowTooltip(boolean show) {
        props.put("tooltip", show);
    }

    public void setShowLegend(boolean show) {
        props.put("legend", show);
    }

    public void setShowTitle(boolean show) {
        props.put("title", show);
    }

    public void setLegendAlign(XAlign x, YAlign y) {
        props.put("legendAlign", x + "," + y);
    }

    public void setTitlePropValue(String prop, Object value) {
        props.put("title." + prop, value);
    }

    public void setLegendPropValue(String prop, Object value) {
        props.put("legend." + prop, value);
    }

    public void setMargin(Position position, String value) {
        props.put("margin." + position, value);
    }

    public void bindData(Object data) {
        send("bindData");
    }
}
