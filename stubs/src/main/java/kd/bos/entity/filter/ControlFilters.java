// Stand-in for the host platform's filter panel values (kd.bos): the values its quick search holds, by field.
package kd.bos.entity.filter;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ControlFilters {

    private final Map<String, List<Object>> fastFilters = new LinkedHashMap<>();

    /** The quick search values on the field; null when it has none. */
    public List<Object> getFastFilter(String fieldName) {
        return fastFilters.get(fieldName);
    }

    public void setFastFilter(String fieldName, List<Object> values) {
        fastFilters.put(fieldName, values);
    }
}
