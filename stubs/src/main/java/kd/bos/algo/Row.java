// Stand-in for the host platform's algo row (kd.bos.algo): one row of a data set, read by field name or position.
package kd.bos.algo;

import java.math.BigDecimal;
import java.util.Arrays;

import kd.bos.dataentity.entity.DynamicObject;

public class Row {

    private final String[] fields;
    private final Object[] values;

    public Row(String[] fields, Object[] values) {
        this.fields = fields;
        this.values = values;
    }

    public Object get(int index) {
        return values[index];
    }

    public Object get(String field) {
        int i = Arrays.asList(fields).indexOf(field);
        if (i < 0) {
            throw new IllegalArgumentException("no field " + field);
        }
        return values[i];
    }

    public Long getLong(String field) {
        Object v = get(field);
        return v == null ? null : DynamicObject.toLong(v);
    }

    public Long getLong(int index) {
        Object v = get(index);
        return v == null ? null : DynamicObject.toLong(v);
    }

    public String getString(String field) {
        Object v = get(field);
        return v == null ? null : v.toString();
    }

    public BigDecimal getBigDecimal(String field) {
        Object v = get(field);
        return v == null || v instanceof BigDecimal ? (BigDecimal) v : new BigDecimal(v.toString());
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
