// Stand-in for the host platform's report filter item (kd.bos): one filter field of a report query and its value.
package kd.bos.entity.report;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterItemInfo {

    private final String propName;
    private Object value;
    /** The filter the item belongs to; a new value is written back to it. */
    private transient FilterInfo owner;

    public FilterItemInfo(String propName, Object value) {
        this.propName = propName;
        this.value = value;
    }

    FilterItemInfo(FilterInfo owner, String propName, Object value) {
        this(propName, value);
        this.owner = owner;
    }

    public String getPropName() {
        return propName;
    }

    public Object getValue() {
        return value;
    }

    public void setValue(Object value) {
        this.value = value;
        if (owner != null) {
            owner.addFilterItem(propName, value);
        }
    }

    public String getString() {
        return value == null ? null : value.toString();
    }

    public boolean getBoolean() {
        return value instanceof Boolean ? (Boolean) value : value != null && Boolean.parseBoolean(value.toString());
    }

    public DynamicObject getDynamicObject() {
        return (DynamicObject) value;
    }
}
