// Stand-in for the host platform's layout container (kd.bos): records its collapse state.
package kd.bos.form.container;

import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.runner.HostView;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        send("collapse " + collapse);
    }

    /** The controls laid out directly inside this container (the runner input's form.layout). */
    public List<Control> getItems() {
        return ((HostView) view).getItems(key);
    }

    /** Controls built at run time (their client descriptions) are put in at the index. */
    public void insertControls(int index, List<java.util.Map<String, Object>> controls) {
        send("insertControls " + index + " " + controls);
    }
}
