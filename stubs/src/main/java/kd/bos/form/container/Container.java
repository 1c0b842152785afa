// Stand-in for the host platform's layout container (kd.bos): records its collapse state.
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Container extends Control {

    public void setCollapse(boolean collapse) {
        send("collapse " + collapse);
    }
}
