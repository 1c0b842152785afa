// Stand-in for the host platform's report filter values (kd.bos): the values of the report's filter fields by key.
package kd.bos.entity.report;

import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class FilterInfo {

    private final Map<String, Object> values = new LinkedHashMap<>();

    public void addFilterItem(String key, Object value) {
        values.put(key, value);
    }

    public String getString(String key) {
        Object v = values.get(key);
        return v == null ? null : v.toString();
    }

    public DynamicObject getDynamicObject(String key) {
        return (DynamicObject) values.get(key);
    }

    /** The items of every filter field, in field order. */
    public java.util.List<FilterItemInfo> getFilterItems() {
        java.util.List<FilterItemInfo> items = new java.util.ArrayList<>();
        for (String key : values.keySet()) {
            items.add(getFilterItem(key));
        }
        return items;
    }

    /** The item of a filter field (a field that holds no value gives an item without one). */
    public FilterItemInfo getFilterItem(String key) {
        return new FilterItemInfo(this, key, values.get(key));
    }
}
