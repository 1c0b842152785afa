// Stand-in for the host platform's control metadata (kd.bos): a control built at run time, described for the client.
package kd.bos.metadata.form;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;

public abstract class ControlAp {

    protected final Map<String, Object> props = new LinkedHashMap<>();

    public void setKey(String key) {
        props.put("key", key);
    }

    public void setWidth(LocaleString width) {
        props.put("width", String.valueOf(width));
    }

    /** The control as the client builds it: its type and settings. */
    public Map<String, Object> createControl() {
        Map<String, Object> control = new LinkedHashMap<>();
        control.put("type", getClass().getSimpleName());
        control.putAll(props);
        return control;
    }
}
