// Stand-in for the host platform's after-lookup event (kd.bos).
package kd.bos.form.field.events;

import java.util.EventObject;

import kd.bos.entity.datamodel.ListSelectedRowCollection;

public class AfterF7SelectEvent extends EventObject {

    private ListSelectedRowCollection listSelectedRowCollection = new ListSelectedRowCollection();
    private Object inputValue;

    public AfterF7SelectEvent(Object source) {
        super(source);
    }

    /** The rows picked in the lookup. */
    public ListSelectedRowCollection getListSelectedRowCollection() {
        return listSelectedRowCollection;
    }

    public void setListSelectedRowCollection(ListSelectedRowCollection listSelectedRowCollection) {
        this.listSelectedRowCollection = listSelectedRowCollection;
    }

    /** A value typed into the field instead of picked. */
    public Object getInputValue() {
        return inputValue;
    }

    public void setInputValue(Object inputValue) {
        this.inputValue = inputValue;
    }
}
