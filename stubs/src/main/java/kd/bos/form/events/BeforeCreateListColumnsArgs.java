// Stand-in for the host platform's before-list-columns event (kd.bos): the columns the list is about to show; plug-ins rename or remove them.
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {

    private List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    /** The columns the list shows instead. */
    public void setListColumns(List<IListColumn> listColumns) {
        this.listColumns = listColumns;
    }

    /** The column showing the field, or null. */
    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn column : listColumns) {
            if (column.getListFieldKey().equals(listFieldKey)) {
                return column;
            }
        }
        return null;
    }
}
