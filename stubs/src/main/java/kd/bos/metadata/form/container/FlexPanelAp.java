// Stand-in for the host platform's flex panel metadata (kd.bos): a panel built at run time with the controls in it.
package kd.bos.metadata.form.container;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.form.ControlAp;

public class FlexPanelAp extends ControlAp {

    private final List<ControlAp> items = new ArrayList<>();

    public List<ControlAp> getItems() {
        return items;
    }

    public void setJustifyContent(String justifyContent) {
        props.put("justifyContent", justifyContent);
    }

    public void setHeight(LocaleString height) {
        props.put("height", String.valueOf(height));
    }

    public void setGrow(int grow) {
        props.put("grow", grow);
    }

    public void setShrink(int shrink) {
        props.put("shrink", shrink);
    }

    public void setBackColor(String backColor) {
        props.put("backColor", backColor);
    }

    @Override
    public Map<String, Object> createControl() {
        Map<String, Object> control = super.createControl();
        if (!items.isEmpty()) {
            List<Map<String, Object>> children = new ArrayList<>();
            for (ControlAp item : items) {
                children.add(item.createControl());
            }
            control.put("items", children);
        }
        return control;
    }
}
