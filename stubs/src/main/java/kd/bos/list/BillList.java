// Stand-in for the host platform's bill list control (kd.bos): the rows of the list view it sits on.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;

public class BillList extends Control {

    private final kd.bos.entity.filter.FilterParameter filterParameter = new kd.bos.entity.filter.FilterParameter();
    private final kd.bos.entity.filter.FilterParameter clientQueryFilterParameter = new kd.bos.entity.filter.FilterParameter();
    private kd.bos.entity.filter.FilterParameter queryFilterParameter = new kd.bos.entity.filter.FilterParameter();

    public ListSelectedRowCollection getSelectedRows() {
        return ((IListView) view).getSelectedRows();
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return ((IListView) view).getCurrentSelectedRowInfo();
    }

    /** The primary key of the list's focus row, or null. */
    public Object getFocusRowPkId() {
        ListSelectedRow row = getCurrentSelectedRowInfo();
        return row == null ? null : row.getPrimaryKeyValue();
    }

    public ControlContext getContext() {
        return ControlContext.of(view);
    }

    /** The list's own filters (from its show parameter). */
    public kd.bos.entity.filter.FilterParameter getFilterParameter() {
        return filterParameter;
    }

    /** The filters of the filter panel. */
    public kd.bos.entity.filter.FilterParameter getClientQueryFilterParameter() {
        return clientQueryFilterParameter;
    }

    /** The filters plug-ins put on the list at run time. */
    public kd.bos.entity.filter.FilterParameter getQueryFilterParameter() {
        return queryFilterParameter;
    }

    public void setQueryFilterParameter(kd.bos.entity.filter.FilterParameter queryFilterParameter) {
        this.queryFilterParameter = queryFilterParameter;
        send("queryFilter " + queryFilterParameter);
    }

    public void setShowDisabledData(boolean showDisabledData) {
        send("showDisabledData " + showDisabledData);
    }

    public void clearEntryState() {
        send("clearEntryState");
    }

    /** The list's ticked rows are cleared. */
    public void clearSelection() {
        ((IListView) view).getSelectedRows().clear();
        send("clearSelection");
    }

    public void refresh() {
        send("refresh");
    }
}
