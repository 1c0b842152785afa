// Stand-in for the host platform's data model (kd.bos): the object shown on the page and its entry rows.
package kd.bos.entity.datamodel;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;

public interface IDataModel {

    DynamicObject getDataEntity();

    DynamicObject getDataEntity(boolean includeEntry);

    MainEntityType getDataEntityType();

    Object getValue(String key);

    Object getValue(String key, int row);

    void setValue(String key, Object value);

    void setValue(String key, Object value, int row);

    /** A sub-entry field's value in the row under the given row of its parent entry. */
    default void setValue(String key, Object value, int row, int parentRow) {
        setValue(key, value, row);
    }

    void initValue(String key, Object value, int row);

    DynamicObjectCollection getEntryEntity(String entryKey);

    DynamicObject getEntryRowEntity(String entryKey, int row);

    int getEntryRowCount(String entryKey);

    int getEntryCurrentRowIndex(String entryKey);

    void setEntryCurrentRowIndex(String entryKey, int row);

    int createNewEntryRow(String entryKey);

    int[] batchCreateNewEntryRow(String entryKey, int count);

    /**
     * A child row of a tree entry row: it gets an id, its "pid" is the parent row's id (given one if it has none),
     * and it goes after the parent's last descendant. Gives the new row's index.
     */
    default int insertEntryRow(String entryKey, int parentRow) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        DynamicObject parent = rows.get(parentRow);
        if (DynamicObject.toLong(parent.getPkValue()) == 0L) {
            parent.set("id", kd.bos.runner.Store.get().newId());
        }
        java.util.Set<Object> subtree = new java.util.HashSet<>();
        subtree.add(parent.getPkValue());
        int position = parentRow + 1;
        while (position < rows.size() && subtree.contains(rows.get(position).get("pid"))) {
            subtree.add(rows.get(position).getPkValue());
            position++;
        }
        DynamicObject row = rows.addNew();
        rows.remove(rows.size() - 1);
        rows.add(position, row);
        row.set("id", kd.bos.runner.Store.get().newId());
        row.set("pid", parent.getPkValue());
        setDataChanged(true);
        return position;
    }

    void deleteEntryRow(String entryKey, int row);

    void deleteEntryData(String entryKey);

    boolean getDataChanged();

    void setDataChanged(boolean changed);

    void beginInit();

    void endInit();

    void createNewData();

    void load(Object pk);
}
