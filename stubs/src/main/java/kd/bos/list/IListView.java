// Stand-in for the host platform's list view (kd.bos): a form view that shows the rows of a bill and knows which are selected.
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {

    /** The rows the user has ticked. */
    ListSelectedRowCollection getSelectedRows();

    /** The row the user is on (the first selected one). */
    default ListSelectedRow getCurrentSelectedRowInfo() {
        ListSelectedRowCollection rows = getSelectedRows();
        return rows.isEmpty() ? null : rows.get(0);
    }

    /** The bill whose rows the list shows. */
    String getBillFormId();

    void refresh();

    /** Unticks every row. */
    default void clearSelection() {
        getSelectedRows().clear();
    }
}
