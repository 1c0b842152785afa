// Stand-in for the host platform's data model (kd.bos): one DynamicObject; setValue stores and fires propertyChanged to every plug-in.
package kd.bos.runner;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.plugin.IFormPlugin;

public class HostModel extends kd.bos.entity.datamodel.AbstractFormDataModel implements kd.bos.mvc.bill.BillModel {

    private final HostView view;
    private final String entity;
    /** Base data fields: field key to the entity it refers to; a plain id set on one loads that row. */
    private final Map<String, String> refs;
    /** Entry fields: field key (or a prefix ending in "*") to its entry key; a sub-entry's key to its parent entry. */
    private final Map<String, String> entryFields;
    private DynamicObject data;
    private final Map<String, Integer> currentRows = new java.util.HashMap<>();
    private boolean changed;
    private int initDepth;

    public HostModel(HostView view, String entity, Map<String, String> refs, Map<String, String> entryFields) {
        this.view = view;
        this.entity = entity;
        this.refs = refs;
        this.entryFields = entryFields;
        this.data = new DynamicObject(Store.get().typeOf(entity));
    }

    public void setData(DynamicObject data) {
        this.data = data;
    }

    @Override
    public void createNewData() {
        data = new DynamicObject(Store.get().typeOf(entity));
    }

    @Override
    public void load(Object pk) {
        DynamicObject row = Store.get().find(entity, pk);
        data = row == null ? new DynamicObject(Store.get().typeOf(entity)) : Store.copy(row);
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof Long && declared(e.getKey()) instanceof kd.bos.entity.property.IntegerProp) {
                // an integer (or time) field holds Integers
                e.setValue(((Long) e.getValue()).intValue());
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return data;
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return data;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return Store.get().typeOf(entity);
    }

    private String entryOf(String key) {
        if (entryFields.containsKey(key)) {
            return entryFields.get(key);
        }
        for (Map.Entry<String, String> e : entryFields.entrySet()) {
            if (e.getKey().endsWith("*") && key.startsWith(e.getKey().substring(0, e.getKey().length() - 1))) {
                return e.getValue();
            }
        }
        if (data.values().containsKey(key)) {
            // a header property (e.g. the id, which saved entry rows hold too) never resolves to an entry field
            return null;
        }
        for (Map.Entry<String, Object> e : data.values().entrySet()) {
            if (e.getValue() instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) e.getValue()) {
                    if (row.values().containsKey(key)) {
                        return e.getKey();
                    }
                }
            }
        }
        return null;
    }

    private DynamicObject holder(String key, int row) {
        String entry = entryOf(key);
        if (entry == null || row < 0) {
            return data;
        }
        DynamicObjectCollection rows = getEntryEntity(entry);
        return row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public Object getValue(String key) {
        String entry = entryOf(key);
        if (entry == null && data.get(key) == null && declared(key) instanceof kd.bos.entity.property.MulBasedataProp) {
            // a multi base data field never set reads as an empty collection, as the host's does
            data.set(key, convert(key, null));
        }
        return entry == null ? data.get(key) : getValue(key, getEntryCurrentRowIndex(entry));
    }

    @Override
    public Object getValue(String key, int row) {
        DynamicObject holder = holder(key, row);
        return holder == null ? null : holder.get(key);
    }

    @Override
    public void setValue(String key, Object value) {
        String entry = entryOf(key);
        setValue(key, value, entry == null ? -1 : getEntryCurrentRowIndex(entry));
    }

    /** The entity a base data field refers to (the runner input's form.fields), or null. */
    public String getRef(String key) {
        return refs.get(key);
    }

    /** A plain id set on a base data field becomes the stored row it names; ids set on a multi base data field become its rows. */
    public Object convert(String key, Object value) {
        return convert(key, value, data);
    }

    /** As convert; a field whose entity is named by another field of its row (form.fields value "@thatfield") takes it from the holder. */
    private Object convert(String key, Object value, DynamicObject holder) {
        if (value instanceof CharSequence && !(value instanceof String)) {
            // a text field holds Strings
            value = value.toString();
        }
        if (value instanceof Long && declared(key) instanceof kd.bos.entity.property.IntegerProp) {
            // an integer (or time) field holds Integers
            return ((Long) value).intValue();
        }
        if (value instanceof String && declared(key) instanceof kd.bos.entity.property.BooleanProp) {
            // a check box field takes "1"/"0" (or "true"/"false") as a boolean
            return "1".equals(value) || "true".equalsIgnoreCase((String) value);
        }
        String ref = refs.get(key);
        if (ref != null && ref.startsWith("@")) {
            ref = holder == null ? null : holder.getString(ref.substring(1));
        }
        if (value == null && declared(key) instanceof kd.bos.entity.property.MulBasedataProp) {
            // a multi base data field (by the metadata) is emptied, never nulled
            return new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key), null);
        }
        if (value instanceof DynamicObjectCollection && !(value instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection)
                && declared(key) instanceof kd.bos.entity.property.MulBasedataProp) {
            // base data objects set on a multi base data field become its rows
            DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key), null);
            for (DynamicObject obj : (DynamicObjectCollection) value) {
                rows.addNew().set("fbasedataid", obj.containsProperty("fbasedataid") ? obj.get("fbasedataid") : obj);
            }
            return rows;
        }
        if (ref != null && (value instanceof Object[] || value instanceof java.util.Collection) && !(value instanceof DynamicObjectCollection)) {
            DynamicObjectCollection rows = new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(key), null);
            for (Object id : value instanceof Object[] ? java.util.Arrays.asList((Object[]) value) : (java.util.Collection<?>) value) {
                DynamicObject row = Store.get().find(ref, id);
                if (row != null) {
                    rows.addNew().set("fbasedataid", Store.copy(row));
                }
            }
            return rows;
        }
        if (ref != null && value != null && !(value instanceof DynamicObject) && !(value instanceof DynamicObjectCollection)) {
            Object pk = Store.key(value);
            if ("".equals(pk) || Long.valueOf(0L).equals(pk)) {
                return null;
            }
            DynamicObject row = Store.get().find(ref, value);
            return row == null ? null : Store.copy(row);
        }
        return value;
    }

    /** The property the metadata declares for the field, on the entity or one of its entries, or null. */
    private Object declared(String key) {
        for (kd.bos.entity.EntityType type : getDataEntityType().getAllEntities().values()) {
            if (type.getProperty(key) != null) {
                return type.getProperty(key);
            }
        }
        return null;
    }

    @Override
    public void setValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder == null) {
            return;
        }
        Object old = holder.get(key);
        Object now = convert(key, value, holder);
        holder.set(key, now);
        changed = true;
        if (initDepth == 0 && !same(old, now)) {
            fire(key, row, holder, old, now);
        }
    }

    /** A value set again unchanged fires no change event. */
    private static boolean same(Object old, Object now) {
        if (old instanceof DynamicObject && now instanceof DynamicObject) {
            return Store.key(((DynamicObject) old).getPkValue()).equals(Store.key(((DynamicObject) now).getPkValue()));
        }
        if (old instanceof java.math.BigDecimal && now instanceof java.math.BigDecimal) {
            return ((java.math.BigDecimal) old).compareTo((java.math.BigDecimal) now) == 0;
        }
        return old == null ? now == null : !(old instanceof DynamicObjectCollection) && old.equals(now);
    }

    /** Sets the value under the given parent row, the parent's current row staying as it was. */
    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        String parent = entryFields.get(entryOf(key));
        Integer current = parent == null ? null : currentRows.get(parent);
        if (parent != null) {
            currentRows.put(parent, parentRow);
        }
        try {
            setValue(key, value, row);
        } finally {
            if (parent != null && current == null) {
                currentRows.remove(parent);
            } else if (parent != null) {
                currentRows.put(parent, current);
            }
        }
    }

    @Override
    public void initValue(String key, Object value, int row) {
        DynamicObject holder = holder(key, row);
        if (holder != null) {
            holder.set(key, convert(key, value, holder));
        }
    }

    private void fire(String key, int row, DynamicObject holder, Object old, Object now) {
        PropertyChangedArgs args = new PropertyChangedArgs(new DynamicProperty(key),
                new ChangeData[]{new ChangeData(row, holder, old, now)});
        for (IFormPlugin plugin : view.getPlugins()) {
            plugin.propertyChanged(args);
        }
    }

    /** An entry's rows; a sub-entry's are those under its parent entry's current row. */
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        String parent = entryFields.get(entryKey);
        if (parent != null) {
            DynamicObject row = getEntryRowEntity(parent, getEntryCurrentRowIndex(parent));
            return row == null ? new DynamicObjectCollection(new kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType(entryKey), null)
                    : row.getDynamicObjectCollection(entryKey);
        }
        return data.getDynamicObjectCollection(entryKey);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    /** A user's edit in an entry row makes it the entry's current row. */
    public void focus(String key, int row) {
        String entry = entryOf(key);
        if (entry != null && row >= 0) {
            currentRows.put(entry, row);
        }
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        return currentRows.getOrDefault(entryKey, getEntryRowCount(entryKey) > 0 ? 0 : -1);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    /** Field defaults of the form design (the runner input's form.defaults): entry fields get them on each new row. */
    private final Map<String, Object> defaults = new java.util.LinkedHashMap<>();

    public Map<String, Object> getDefaults() {
        return defaults;
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        DynamicObject newRow = getEntryEntity(entryKey).addNew();
        for (Map.Entry<String, Object> d : defaults.entrySet()) {
            if (entryKey.equals(entryOf(d.getKey()))) {
                newRow.set(d.getKey(), d.getValue());
            }
        }
        changed = true;
        // the new row becomes the entry's current row
        currentRows.put(entryKey, getEntryRowCount(entryKey) - 1);
        return getEntryRowCount(entryKey) - 1;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int count) {
        int[] rows = new int[count];
        for (int i = 0; i < count; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row >= 0 && row < rows.size()) {
            rows.remove(row);
            changed = true;
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        changed = true;
    }

    @Override
    public boolean getDataChanged() {
        return changed;
    }

    @Override
    public void setDataChanged(boolean changed) {
        this.changed = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }
}
