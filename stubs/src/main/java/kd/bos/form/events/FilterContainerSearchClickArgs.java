// Stand-in for the host platform's filter panel search arguments (kd.bos): the values searched, by filter kind ("customfilter": FieldName/Value lists).
package kd.bos.form.events;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

public class FilterContainerSearchClickArgs extends EventObject {

    private final Map<String, List<Map<String, List<Object>>>> filterValues;

    public FilterContainerSearchClickArgs(Object source, Map<String, List<Map<String, List<Object>>>> filterValues) {
        super(source);
        this.filterValues = filterValues;
    }

    /** The quick search's filters ("fastfilter": FieldName/Value lists): each field like its value. */
    public List<kd.bos.orm.query.QFilter> getFastQFilters() {
        List<kd.bos.orm.query.QFilter> filters = new java.util.ArrayList<>();
        List<Map<String, List<Object>>> fast = filterValues.get("fastfilter");
        for (Map<String, List<Object>> item : fast == null ? new java.util.ArrayList<Map<String, List<Object>>>() : fast) {
            for (Object field : item.get("FieldName")) {
                for (Object value : item.get("Value")) {
                    filters.add(new kd.bos.orm.query.QFilter(String.valueOf(field), "like", "%" + value + "%"));
                }
            }
        }
        return filters;
    }

    public Map<String, List<Map<String, List<Object>>>> getFilterValues() {
        return filterValues;
    }
}
