// Stand-in for the host platform's list view (kd.bos): the page of a bill list (the runner's view of a list form).
package kd.bos.mvc.list;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.runner.HostView;

public class ListView extends HostView {

    public ListView(FormShowParameter parameter, Map<String, String> controlTypes) {
        super(parameter, controlTypes);
    }
}
