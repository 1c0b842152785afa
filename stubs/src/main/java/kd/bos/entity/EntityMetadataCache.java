// Stand-in for the host platform's metadata cache (kd.bos): types named after the entity, with the properties seen in the store.
package kd.bos.entity;

import kd.bos.runner.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        return Store.get().typeOf(name);
    }

    /** The operations of the entity: maps of "key" and "name" (language to text), as declared in the runner input's metadata. */
    public static java.util.List<java.util.Map<String, Object>> getDataEntityOperate(String name) {
        java.util.List<java.util.Map<String, Object>> operations = new java.util.ArrayList<>();
        for (java.util.Map<String, Object> op : getDataEntityType(name).getOperations()) {
            operations.add(new java.util.LinkedHashMap<>(op));
        }
        return operations;
    }
}
