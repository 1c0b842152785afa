// Stand-in for the host platform's form-opening helper (kd.bos): builds the show parameter of an entity's list.
package kd.bos.form;

import kd.bos.list.ListShowParameter;

public class ShowFormHelper {

    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_listf7");
        parameter.setBillFormId(entityId);
        parameter.setMultiSelect(multiSelect);
        parameter.setLookUp(true);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        return parameter;
    }

    /** The same, in the given lookup style. */
    public static ListShowParameter createShowListForm(String entityId, boolean multiSelect, int f7Style) {
        ListShowParameter parameter = createShowListForm(entityId, multiSelect);
        parameter.setF7Style(f7Style);
        return parameter;
    }
}
