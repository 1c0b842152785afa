// Stand-in for the host platform's algo data set (kd.bos.algo): a plain in-memory row set read once from the start.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class DataSet implements Iterator<Row>, Iterable<Row>, AutoCloseable {

    private final String[] fields;
    private final List<Object[]> rows;
    private int next;
    private boolean closed;

    public DataSet(String[] fields, List<Object[]> rows) {
        this.fields = fields;
        this.rows = rows;
    }

    public String[] getFieldNames() {
        return fields.clone();
    }

    @Override
    public boolean hasNext() {
        return !closed && next < rows.size();
    }

    @Override
    public Row next() {
        return new Row(fields, rows.get(next++));
    }

    @Override
    public Iterator<Row> iterator() {
        return this;
    }

    /** A new data set over the rows not read yet, sorted by the given fields (ascending); this one is not moved. */
    public DataSet orderBy(String[] orderFields) {
        List<Object[]> sorted = new ArrayList<>(rows.subList(next, rows.size()));
        java.util.List<String> names = java.util.Arrays.asList(fields);
        sorted.sort((a, b) -> {
            for (String f : orderFields) {
                int i = names.indexOf(f.trim());
                if (i < 0) {
                    throw new IllegalArgumentException("no field " + f);
                }
                int c = kd.bos.orm.query.QFilter.compare(a[i], b[i]);
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
        return new DataSet(fields, sorted);
    }

    /** A new data set over the rows not read yet; this one is not moved. */
    public DataSet copy() {
        return new DataSet(fields, new ArrayList<>(rows.subList(next, rows.size())));
    }

    @Override
    public void close() {
        closed = true;
    }

    public boolean isClosed() {
        return closed;
    }
}
