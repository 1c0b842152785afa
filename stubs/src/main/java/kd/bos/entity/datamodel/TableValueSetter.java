// Stand-in for the host platform's table value setter (kd.bos): entry rows to create at once, as field keys and row values.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class TableValueSetter {

    private final List<String> fields = new ArrayList<>();
    private final List<List<Object>> rows = new ArrayList<>();

    public void addField(String field) {
        fields.add(field);
    }

    /** One row: a value per field, in the order the fields were added. */
    public void addRow(Object... values) {
        rows.add(Arrays.asList(values));
    }

    public List<String> getFields() {
        return fields;
    }

    public int getCount() {
        return rows.size();
    }

    public Object getValue(String field, int row) {
        int i = fields.indexOf(field);
        List<Object> values = rows.get(row);
        return i < 0 || i >= values.size() ? null : values.get(i);
    }
}
