// Stand-in for the host platform's core show-form helper (kd.bos): the show parameter of a lookup list of a bill.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class CoreShowFormHelper {

    public static ListShowParameter createShowListForm(String billFormId, boolean multiSelect) {
        return ShowFormHelper.createShowListForm(billFormId, multiSelect);
    }
}
