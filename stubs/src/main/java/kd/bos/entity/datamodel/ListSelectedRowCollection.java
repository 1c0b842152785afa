// Stand-in for the host platform's selected list rows (kd.bos).
package kd.bos.entity.datamodel;

import java.util.ArrayList;

public class ListSelectedRowCollection extends ArrayList<ListSelectedRow> {

    public Object[] getPrimaryKeyValues() {
        Object[] pks = new Object[size()];
        for (int i = 0; i < size(); i++) {
            pks[i] = get(i).getPrimaryKeyValue();
        }
        return pks;
    }

    /** The rows ticked in the bill list. */
    public ListSelectedRowCollection getBillListSelectedRowCollection() {
        ListSelectedRowCollection rows = new ListSelectedRowCollection();
        rows.addAll(this);
        return rows;
    }
}
