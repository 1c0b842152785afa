// Stand-in for the host platform's QFilter (kd.bos): a filter that the in-memory store evaluates for real.
package kd.bos.orm.query;

import java.io.Serializable;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;

public class QFilter implements Serializable {

    private String property;
    private final String cp;
    private Object value;
    private final List<Object[]> nests = new ArrayList<>();

    public QFilter(String property, String cp, Object value) {
        this.property = property;
        this.cp = cp == null ? "=" : cp.trim().toLowerCase();
        this.value = value;
    }

    public QFilter(String property, String cp) {
        this(property, cp, null);
    }

    public String getProperty() {
        return property;
    }

    public void setProperty(String property) {
        this.property = property;
    }

    public String getCP() {
        return cp;
    }

    public Object getValue() {
        return value;
    }

    public QFilter and(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"and", filter});
        }
        return this;
    }

    public QFilter and(String property, String cp, Object value) {
        return and(new QFilter(property, cp, value));
    }

    public QFilter or(QFilter filter) {
        if (filter != null) {
            nests.add(new Object[]{"or", filter});
        }
        return this;
    }

    public QFilter or(String property, String cp, Object value) {
        return or(new QFilter(property, cp, value));
    }

    public QFilter[] toArray() {
        return new QFilter[]{this};
    }

    public QFilter copy() {
        return fromSerializedString(toSerializedString());
    }

    /** True when the row passes this filter and its nests; the entries the paths name are joined as the database does, so conditions on one entry hold on one of its rows. */
    public boolean test(DynamicObject row) {
        for (DynamicObject view : joined(row)) {
            if (testJoined(view)) {
                return true;
            }
        }
        return false;
    }

    /** The row once per combination of one row of each entry (of more than one row) that the filter's paths go into. */
    private List<DynamicObject> joined(DynamicObject row) {
        List<DynamicObject> views = new ArrayList<>(Collections.singletonList(row));
        List<QFilter> all = new ArrayList<>(Collections.singletonList(this));
        getNests(true).forEach(n -> all.add(n.getFilter()));
        List<String> heads = new ArrayList<>();
        for (QFilter f : all) {
            String head = f.property == null || f.property.indexOf('.') < 0 ? null : f.property.substring(0, f.property.indexOf('.'));
            if (head != null && !heads.contains(head) && !row.values().containsKey(f.property)
                    && row.values().get(head) instanceof DynamicObjectCollection && ((DynamicObjectCollection) row.values().get(head)).size() > 1) {
                heads.add(head);
            }
        }
        for (String head : heads) {
            List<DynamicObject> next = new ArrayList<>();
            for (DynamicObject view : views) {
                for (DynamicObject entryRow : (DynamicObjectCollection) view.values().get(head)) {
                    DynamicObject one = new DynamicObject(view.getDataEntityType());
                    one.values().putAll(view.values());
                    one.values().put(head, new DynamicObjectCollection(null, view, Collections.singletonList(entryRow)));
                    next.add(one);
                }
            }
            views = next;
        }
        return views;
    }

    /** True when the row (or, for an entry path, any of its entry rows) passes this filter and its nests, left to right. */
    private boolean testJoined(DynamicObject row) {
        boolean result = testSelf(row);
        for (Object[] nest : nests) {
            boolean other = ((QFilter) nest[1]).testJoined(row);
            result = "and".equals(nest[0]) ? result && other : result || other;
        }
        return result;
    }

    public static boolean testAll(DynamicObject row, QFilter... filters) {
        if (filters != null) {
            for (QFilter f : filters) {
                if (f != null && !f.test(row)) {
                    return false;
                }
            }
        }
        return true;
    }

    private boolean testSelf(DynamicObject row) {
        if (property == null || "1".equals(property)) {
            return value == null || match(1);
        }
        List<Object> candidates = new ArrayList<>();
        collect(row, property, candidates);
        if (candidates.isEmpty()) {
            candidates.add(null);
        }
        for (Object c : candidates) {
            if (match(c)) {
                return true;
            }
        }
        return false;
    }

    private static void collect(Object current, String path, List<Object> out) {
        if (!(current instanceof DynamicObject)) {
            out.add(path.equals("id") ? current : null);
            return;
        }
        DynamicObject obj = (DynamicObject) current;
        if (obj.values().containsKey("fbasedataid") && !path.startsWith("fbasedataid") && !"pkid".equals(path)) {
            // a row of a multi-select base data value stands for the base data it holds
            collect(obj.get("fbasedataid"), path, out);
            return;
        }
        if (obj.values().containsKey(path)) {
            out.add(obj.values().get(path));
            return;
        }
        int dot = path.indexOf('.');
        String head = dot < 0 ? path : path.substring(0, dot);
        Object v = obj.get(head);
        if (dot < 0) {
            if (v instanceof Collection && !(v instanceof List && ((List<?>) v).isEmpty())) {
                for (Object item : (Collection<?>) v) {
                    out.add(item);
                }
            } else {
                out.add(v);
            }
            return;
        }
        String rest = path.substring(dot + 1);
        if (v instanceof Collection) {
            for (Object item : (Collection<?>) v) {
                collect(item, rest, out);
            }
        } else if (v != null) {
            collect(v, rest, out);
        } else {
            out.add(null);
        }
    }

    /**
     * Here the operator is applied in Java to each candidate value of the row, whereas the
     * platform's QFilter is turned into SQL for the database, so string case, collation and null
     * comparisons there can differ from this in-memory result.
     */
    private boolean match(Object actual) {
        if (actual instanceof DynamicObject && ((DynamicObject) actual).values().containsKey("fbasedataid")) {
            actual = ((DynamicObject) actual).get("fbasedataid");
        }
        if (actual instanceof DynamicObject) {
            actual = ((DynamicObject) actual).getPkValue();
        }
        switch (cp) {
            case "=":
                return compare(actual, value) == 0;
            case "!=":
            case "<>":
                return compare(actual, value) != 0;
            case ">":
                return compare(actual, value) > 0;
            case ">=":
                return compare(actual, value) >= 0;
            case "<":
                return compare(actual, value) < 0;
            case "<=":
                return compare(actual, value) <= 0;
            case "in":
                return in(actual);
            case "not in":
                return !in(actual);
            case "like":
                return like(actual);
            case "not like":
                return !like(actual);
            case "is null":
                return actual == null;
            case "is not null":
                return actual != null;
            default:
                throw new IllegalArgumentException("QFilter operator not supported here: " + cp);
        }
    }

    private boolean in(Object actual) {
        for (Object v : values(value)) {
            if (compare(actual, v) == 0) {
                return true;
            }
        }
        return false;
    }

    private static Collection<?> values(Object value) {
        if (value == null) {
            return Collections.emptyList();
        }
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value.getClass().isArray()) {
            List<Object> list = new ArrayList<>();
            for (int i = 0; i < java.lang.reflect.Array.getLength(value); i++) {
                list.add(java.lang.reflect.Array.get(value, i));
            }
            return list;
        }
        return Collections.singletonList(value);
    }

    private boolean like(Object actual) {
        String text = actual == null ? "" : actual.toString();
        String pattern = value == null ? "" : value.toString();
        StringBuilder regex = new StringBuilder();
        for (char ch : pattern.toCharArray()) {
            if (ch == '%') {
                regex.append(".*");
            } else if (ch == '_') {
                regex.append('.');
            } else {
                regex.append(java.util.regex.Pattern.quote(String.valueOf(ch)));
            }
        }
        return text.matches("(?s)" + regex);
    }

    /** Compares like the database would: numbers by value, dates by time, missing values as 0, false or ''. */
    public static int compare(Object a, Object b) {
        if (a instanceof DynamicObject) {
            a = ((DynamicObject) a).getPkValue();
        }
        if (b instanceof DynamicObject) {
            b = ((DynamicObject) b).getPkValue();
        }
        if (a instanceof Boolean || b instanceof Boolean) {
            return Boolean.compare(truth(a), truth(b));
        }
        if (a instanceof Date || b instanceof Date) {
            Date da = DynamicObject.toDate(a);
            Date db = DynamicObject.toDate(b);
            if (da == null || db == null) {
                return da == db ? 0 : (da == null ? -1 : 1);
            }
            return da.compareTo(db);
        }
        BigDecimal na = number(a);
        BigDecimal nb = number(b);
        if (na != null && nb != null && (a instanceof Number || b instanceof Number || (a != null && b != null))) {
            return na.compareTo(nb);
        }
        if (a == null && b instanceof Number) {
            return BigDecimal.ZERO.compareTo(nb);
        }
        if (b == null && a instanceof Number) {
            return na.compareTo(BigDecimal.ZERO);
        }
        String sa = a == null ? "" : a.toString();
        String sb = b == null ? "" : b.toString();
        return sa.compareTo(sb);
    }

    private static boolean truth(Object v) {
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        return v != null && ("1".equals(v.toString()) || "true".equalsIgnoreCase(v.toString()));
    }

    private static BigDecimal number(Object v) {
        if (v instanceof BigDecimal) {
            return (BigDecimal) v;
        }
        if (v instanceof Number) {
            return new BigDecimal(v.toString());
        }
        if (v instanceof String && ((String) v).trim().matches("-?\\d+(\\.\\d+)?")) {
            return new BigDecimal(((String) v).trim());
        }
        return null;
    }

    public String toSerializedString() {
        return toJson().toJSONString();
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject(true);
        json.put("p", property);
        json.put("cp", cp);
        json.put("v", value);
        JSONArray list = new JSONArray();
        for (Object[] nest : nests) {
            JSONObject n = new JSONObject(true);
            n.put("op", nest[0]);
            n.put("f", ((QFilter) nest[1]).toJson());
            list.add(n);
        }
        json.put("nests", list);
        return json;
    }

    public static QFilter fromSerializedString(String text) {
        return fromJson(JSON.parseObject(text));
    }

    private static QFilter fromJson(JSONObject json) {
        QFilter f = new QFilter(json.getString("p"), json.getString("cp"), json.get("v"));
        JSONArray list = json.getJSONArray("nests");
        if (list != null) {
            for (int i = 0; i < list.size(); i++) {
                JSONObject n = list.getJSONObject(i);
                f.nests.add(new Object[]{n.getString("op"), fromJson(n.getJSONObject("f"))});
            }
        }
        return f;
    }

    @Override
    public String toString() {
        StringBuilder s = new StringBuilder();
        s.append(property).append(' ').append(cp);
        if (value != null) {
            s.append(' ').append(value instanceof String ? "'" + value + "'" : String.valueOf(values(value).size() == 1 && !(value instanceof Collection) && !value.getClass().isArray() ? value : values(value)));
        }
        for (Object[] nest : nests) {
            s.append(' ').append(nest[0]).append(" (").append(nest[1]).append(')');
        }
        return nests.isEmpty() ? s.toString() : "(" + s + ")";
    }

    /** Replaces the compared value. */
    public void __setValue(Object value) {
        this.value = value;
    }

    /** The filters joined to this one with and/or (with theirs too when deep), each with its joining word. */
    public List<QFilterNest> getNests(boolean deep) {
        List<QFilterNest> out = new ArrayList<>();
        for (Object[] nest : nests) {
            QFilter filter = (QFilter) nest[1];
            out.add(new QFilterNest((String) nest[0], filter));
            if (deep) {
                out.addAll(filter.getNests(true));
            }
        }
        return out;
    }

    /** One filter joined to another. */
    public static class QFilterNest implements Serializable {

        private final String op;
        private final QFilter filter;

        public QFilterNest(String op, QFilter filter) {
            this.op = op;
            this.filter = filter;
        }

        public String getOp() {
            return op;
        }

        public QFilter getFilter() {
            return filter;
        }
    }
}
