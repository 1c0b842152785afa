// Stand-in for the host platform's database (kd.bos): one in-memory store, entity name to rows by id, plus an H2 database for raw SQL.
package kd.bos.runner;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.BasedataEntityType;
import kd.bos.orm.query.QFilter;

/**
 * Keeps each entity's rows in maps held by the current Store object, so reset drops every row,
 * type, lock and file at once; select, save and query work on those maps in Java and test rows
 * with QFilter, where the platform's services run against a database.
 */
public class Store {

    private static Store current = new Store();

    private final Map<String, Map<Object, DynamicObject>> tables = new LinkedHashMap<>();
    private final Map<String, BasedataEntityType> types = new LinkedHashMap<>();
    private final Map<String, String> snapshot = new LinkedHashMap<>();
    private final AtomicLong ids = new AtomicLong(100000L);
    private Connection sql;
    /** Temporary files: url to content. */
    private final Map<String, byte[]> files = new LinkedHashMap<>();
    /** Data locks: "entity/id" to the page that holds it. */
    private final Map<String, String> locks = new LinkedHashMap<>();
    /** The user who took each data lock, where known. */
    private final Map<String, Long> lockUsers = new LinkedHashMap<>();
    /** Entities that keep their rows in another entity's table (forms over one table): entity to that entity. */
    private final Map<String, String> shared = new LinkedHashMap<>();

    public static Store get() {
        return current;
    }

    public static Store reset() {
        current = new Store();
        return current;
    }

    public BasedataEntityType typeOf(String entity) {
        return types.computeIfAbsent(entity == null ? "" : entity, BasedataEntityType::new);
    }

    public Map<String, byte[]> files() {
        return files;
    }

    public Map<String, String> locks() {
        return locks;
    }

    public Map<String, Long> lockUsers() {
        return lockUsers;
    }

    /** Makes the type of the entity the one given (declared in the runner input's metadata). */
    public void define(String entity, BasedataEntityType type) {
        types.put(entity, type);
    }

    /** The entity keeps its rows in the other entity's table. */
    public void share(String entity, String table) {
        shared.put(entity, table);
        tables.put(entity, table(table));
    }

    /**
     * Ids come from a per-store counter that starts at 100000 and that load raises to the largest
     * numeric id it reads, so a fresh store's first new id is 100001 and later ones follow
     * consecutively, unlike the platform's generated ids.
     */
    public long newId() {
        return ids.incrementAndGet();
    }

    public Map<Object, DynamicObject> table(String entity) {
        return tables.computeIfAbsent(entity, k -> new LinkedHashMap<>());
    }

    public Collection<String> entities() {
        return tables.keySet();
    }

    public static Object key(Object id) {
        if (id instanceof DynamicObject) {
            id = ((DynamicObject) id).getPkValue();
        }
        if (id instanceof Number && !(id instanceof BigDecimal && ((BigDecimal) id).scale() > 0)) {
            return ((Number) id).longValue();
        }
        if (id instanceof String && ((String) id).matches("-?\\d{1,18}")) {
            return Long.parseLong((String) id);
        }
        return id;
    }

    /** The stored row itself (not a copy), or null. */
    public DynamicObject find(String entity, Object id) {
        return table(entity).get(key(id));
    }

    /** Copies of the rows of the entity that pass every filter, in store order. */
    public List<DynamicObject> select(String entity, QFilter... filters) {
        List<DynamicObject> out = new ArrayList<>();
        for (DynamicObject row : table(entity).values()) {
            if (QFilter.testAll(row, filters)) {
                out.add(copy(row));
            }
        }
        return out;
    }

    /** Writes a copy of the object under its entity, giving it and its entry rows ids where they have none; an object loaded with some properties only updates those. */
    public DynamicObject save(DynamicObject obj) {
        giveIds(obj);
        DynamicObject stored = table(obj.getDataEntityType().getName()).get(key(obj.getPkValue()));
        DynamicObject row = stored == null ? copy(obj) : copy(stored);
        if (stored != null) {
            for (Map.Entry<String, Object> e : copy(obj).values().entrySet()) {
                row.set(e.getKey(), e.getValue());
            }
        }
        table(obj.getDataEntityType().getName()).put(key(obj.getPkValue()), row);
        return obj;
    }

    public boolean delete(String entity, Object id) {
        return table(entity).remove(key(id)) != null;
    }

    private void giveIds(DynamicObject obj) {
        if (DynamicObject.toLong(obj.getPkValue()) == 0L && !(obj.getPkValue() instanceof String && !"0".equals(obj.getPkValue()))) {
            obj.set("id", newId());
        }
        for (Object v : new ArrayList<>(obj.values().values())) {
            if (v instanceof DynamicObjectCollection) {
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    giveIds(row);
                }
            }
        }
    }

    /** A copy that owns its entry rows and shares the objects it refers to. */
    public static DynamicObject copy(DynamicObject obj) {
        DynamicObject copy = new DynamicObject(obj.getDataEntityType());
        for (Map.Entry<String, Object> e : obj.values().entrySet()) {
            Object v = e.getValue();
            if (v instanceof DynamicObjectCollection) {
                DynamicObjectCollection src = (DynamicObjectCollection) v;
                DynamicObjectCollection rows = src instanceof kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection
                        ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(src.getDynamicObjectType(), copy)
                        : new DynamicObjectCollection(src.getDynamicObjectType(), copy);
                for (DynamicObject row : src) {
                    DynamicObject r = copy(row);
                    r.setParent(copy);
                    rows.add(r);
                }
                v = rows;
            }
            copy.set(e.getKey(), v);
        }
        return copy;
    }

    // ---- input and output of the runner

    public void load(JSONObject store) {
        List<Object[]> refs = new ArrayList<>();
        for (String entity : store.keySet()) {
            JSONArray rows = store.getJSONArray(entity);
            for (int i = 0; i < rows.size(); i++) {
                DynamicObject row = toObject(entity, rows.getJSONObject(i), refs);
                table(entity).put(key(row.getPkValue()), row);
                ids.set(Math.max(ids.get(), DynamicObject.toLong(key(row.getPkValue()) instanceof Long ? row.getPkValue() : 0)));
            }
        }
        for (Object[] ref : refs) {
            DynamicObject holder = (DynamicObject) ref[0];
            JSONObject json = (JSONObject) ref[2];
            DynamicObject target = find(json.getString("$entity"), json.get("id"));
            if (target != null) {
                holder.set((String) ref[1], target);
            }
        }
        for (String entity : tables.keySet()) {
            if (shared.containsKey(entity)) {
                // its rows are listed under the entity that owns the table
                continue;
            }
            for (Map.Entry<Object, DynamicObject> e : table(entity).entrySet()) {
                snapshot.put(entity + "#" + e.getKey(), print(e.getValue()));
            }
        }
    }

    /** A JSON object read into a new object of the entity; nested objects with "$entity" become the stored rows they name. */
    public DynamicObject object(String entity, JSONObject json) {
        List<Object[]> refs = new ArrayList<>();
        DynamicObject obj = toObject(entity, json, refs);
        for (Object[] ref : refs) {
            JSONObject target = (JSONObject) ref[2];
            DynamicObject row = find(target.getString("$entity"), target.get("id"));
            if (row != null) {
                ((DynamicObject) ref[0]).set((String) ref[1], row);
            }
        }
        return obj;
    }

    /** A JSON object becomes a DynamicObject; a nested object with "$entity" refers to that stored row. */
    public DynamicObject toObject(String entity, JSONObject json, List<Object[]> refs) {
        DynamicObject obj = new DynamicObject(typeOf(entity));
        for (String k : json.keySet()) {
            obj.set(k, toValue(k, json.get(k), obj, refs));
        }
        return obj;
    }

    private Object toValue(String k, Object v, DynamicObject holder, List<Object[]> refs) {
        if (v instanceof JSONObject) {
            JSONObject json = (JSONObject) v;
            if (json.containsKey("$entity") && refs != null) {
                refs.add(new Object[]{holder, k, json});
            }
            String entity = json.containsKey("$entity") ? json.getString("$entity") : k;
            DynamicObject ref = new DynamicObject(typeOf(entity));
            for (String f : json.keySet()) {
                if (!"$entity".equals(f)) {
                    ref.set(f, toValue(f, json.get(f), ref, refs));
                }
            }
            return ref;
        }
        if (v instanceof JSONArray) {
            JSONArray array = (JSONArray) v;
            if (!array.isEmpty() && !(array.get(0) instanceof JSONObject)) {
                return new ArrayList<>(array);
            }
            // rows that each hold a record under "fbasedataid" are a multi-select base data value
            boolean mulBasedata = !array.isEmpty() && array.getJSONObject(0).containsKey("fbasedataid");
            DynamicObjectCollection rows = mulBasedata ? new kd.bos.dataentity.entity.MulBasedataDynamicObjectCollection(new DynamicObjectType(k), holder)
                    : new DynamicObjectCollection(new DynamicObjectType(k), holder);
            for (int i = 0; i < array.size(); i++) {
                DynamicObject row = toObject(k, array.getJSONObject(i), refs);
                row.setParent(holder);
                rows.add(row);
            }
            return rows;
        }
        if (v instanceof Integer) {
            return ((Integer) v).longValue();
        }
        return v;
    }

    public static String print(Object v) {
        if (v instanceof DynamicObject) {
            DynamicObject obj = (DynamicObject) v;
            StringBuilder s = new StringBuilder("{");
            for (Map.Entry<String, Object> e : obj.values().entrySet()) {
                if (s.length() > 1) {
                    s.append(", ");
                }
                Object val = e.getValue();
                s.append(e.getKey()).append('=');
                if (val instanceof DynamicObject) {
                    DynamicObject ref = (DynamicObject) val;
                    s.append(ref.values().containsKey("number") ? ref.getPkValue() + "(" + ref.get("number") + ")" : String.valueOf(ref.getPkValue()));
                } else {
                    s.append(print(val));
                }
            }
            return s.append('}').toString();
        }
        if (v instanceof Collection) {
            List<String> items = new ArrayList<>();
            for (Object o : (Collection<?>) v) {
                items.add(print(o));
            }
            return items.toString();
        }
        if (v instanceof java.util.Date) {
            return new java.text.SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format((java.util.Date) v);
        }
        if (v instanceof Object[]) {
            return java.util.Arrays.deepToString((Object[]) v);
        }
        if (v != null && !(v instanceof Enum) && declaresNoToString(v)) {
            // a plain value object handed back by a form: its properties
            return com.alibaba.fastjson.JSON.toJSONString(v);
        }
        return String.valueOf(v);
    }

    private static boolean declaresNoToString(Object v) {
        try {
            return v.getClass().getMethod("toString").getDeclaringClass() == Object.class;
        } catch (NoSuchMethodException e) {
            return false;
        }
    }

    /** Lines for the rows that were added, changed or removed since the input was loaded. */
    public List<String> changes() {
        List<String> out = new ArrayList<>();
        Map<String, String> now = new LinkedHashMap<>();
        for (String entity : tables.keySet()) {
            if (shared.containsKey(entity)) {
                // its rows are listed under the entity that owns the table
                continue;
            }
            for (Map.Entry<Object, DynamicObject> e : table(entity).entrySet()) {
                now.put(entity + "#" + e.getKey(), print(e.getValue()));
            }
        }
        for (Map.Entry<String, String> e : now.entrySet()) {
            String before = snapshot.get(e.getKey());
            if (before == null) {
                out.add("added " + e.getKey() + " " + e.getValue());
            } else if (!before.equals(e.getValue())) {
                out.add("changed " + e.getKey() + " " + e.getValue());
            }
        }
        for (String k : snapshot.keySet()) {
            if (!now.containsKey(k)) {
                out.add("removed " + k);
            }
        }
        return out;
    }

    /** Flat rows keyed by the selected names (or their aliases), one per entry row when entry fields are selected. */
    public DynamicObjectCollection query(String entity, String select, QFilter[] filters, String orderBy, int top) {
        List<String[]> fields = new ArrayList<>();
        for (String f : (select == null || select.trim().isEmpty() ? "id" : select).split(",")) {
            String[] parts = f.trim().split("(?i)\\s+as\\s+|\\s+");
            fields.add(new String[]{parts[0], parts.length > 1 ? parts[parts.length - 1] : parts[0]});
        }
        DynamicObjectType type = new DynamicObjectType(entity);
        DynamicObjectCollection out = new DynamicObjectCollection(type, null);
        // order by stored fields too, selected or not
        List<DynamicObject> source = new ArrayList<>(table(entity).values());
        sort(source, orderBy);
        for (DynamicObject row : source) {
            if (!QFilter.testAll(row, filters)) {
                continue;
            }
            String entry = null;
            for (String[] f : fields) {
                int dot = f[0].indexOf('.');
                if (dot > 0 && row.get(f[0].substring(0, dot)) instanceof DynamicObjectCollection) {
                    entry = f[0].substring(0, dot);
                    break;
                }
            }
            List<DynamicObject> views = new ArrayList<>();
            if (entry == null) {
                views.add(row);
            } else {
                for (DynamicObject entryRow : row.getDynamicObjectCollection(entry)) {
                    DynamicObject view = copy(row);
                    DynamicObjectCollection one = new DynamicObjectCollection(new DynamicObjectType(entry), view);
                    one.add(entryRow);
                    view.set(entry, one);
                    if (QFilter.testAll(view, filters)) {
                        views.add(view);
                    }
                }
            }
            for (DynamicObject view : views) {
                DynamicObject flat = new DynamicObject(type);
                for (String[] f : fields) {
                    Object v = view.get(f[0]);
                    if (v instanceof DynamicObject) {
                        v = ((DynamicObject) v).getPkValue();
                    }
                    flat.set(f[1], v);
                }
                out.add(flat);
            }
        }
        sort(out, orderBy);
        while (top > 0 && out.size() > top) {
            out.remove(out.size() - 1);
        }
        return out;
    }

    /** Sorts rows by an "a asc, b desc" clause. */
    public static void sort(List<DynamicObject> rows, String orderBy) {
        if (orderBy == null || orderBy.trim().isEmpty()) {
            return;
        }
        String[] keys = orderBy.trim().split("\\s*,\\s*");
        rows.sort((a, b) -> {
            for (String k : keys) {
                String[] parts = k.trim().split("\\s+");
                int c = QFilter.compare(a.get(parts[0]), b.get(parts[0]));
                if (parts.length > 1 && "desc".equalsIgnoreCase(parts[1])) {
                    c = -c;
                }
                if (c != 0) {
                    return c;
                }
            }
            return 0;
        });
    }

    /** The in-memory H2 database that raw SQL runs on. */
    public Connection sql() {
        // Raw SQL goes to an in-memory H2 database in MySQL mode, one per Store object and named
        // by its identity hash, which holds none of the rows kept in the maps above, unlike the
        // platform, where SQL and ORM calls see the same tables.
        try {
            if (sql == null) {
                sql = DriverManager.getConnection("jdbc:h2:mem:host" + System.identityHashCode(this) + ";MODE=MySQL;DB_CLOSE_DELAY=-1");
            }
            return sql;
        } catch (SQLException e) {
            throw new IllegalStateException(e);
        }
    }
}
