// Stand-in for the host platform's form data model base (kd.bos): entry rows created from a table value setter.
package kd.bos.entity.datamodel;

import kd.bos.db.DB;

public abstract class AbstractFormDataModel implements IDataModel {

    /** Creates one entry row per setter row, with its key (tree entries link children by it) and the setter's values, without change events. */
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        long[] ids = DB.genLongIds(entryKey, rows.length);
        for (int i = 0; i < rows.length; i++) {
            rows[i] = createNewEntryRow(entryKey);
            getEntryRowEntity(entryKey, rows[i]).set("id", ids[i]);
            for (String field : setter.getFields()) {
                initValue(field, setter.getValue(field, i), rows[i]);
            }
        }
        return rows;
    }
}
