// Stand-in for the host platform's metadata cache (kd.bos): types named after the entity, with the properties seen in the store.
package kd.bos.entity;

import kd.bos.runner.Store;

public class EntityMetadataCache {

    public static MainEntityType getDataEntityType(String name) {
        return Store.get().typeOf(name);
    }
}
