// Stand-in for the host platform's list filter panel (kd.bos): shares the list page's control context.
package kd.bos.filter;

import kd.bos.form.control.Control;
import kd.bos.list.ControlContext;

public class FilterContainer extends Control {

    public ControlContext getContext() {
        return ControlContext.of(view);
    }
}
