/*
 * Static shortcuts for building mutable, ordered collections inline, such as property values for
 * charts and similar controls.
 */
package kd.tmc.fpm.common.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;

/**
 * 便捷构造集合（图表等控件的属性值）。
 */
public class CollectionBuildUtil {

    @SafeVarargs
    public static <T> ArrayList<T> arraylist(T... items) {
        // The items are copied into a real ArrayList because Arrays.asList alone is fixed-size,
        // and callers may still add or remove elements.
        return new ArrayList<>(Arrays.asList(items));
    }

    public static MapBuilder map() {
        return new MapBuilder();
    }

    public static MapBuilder map(String key, Object value) {
        // Gives a chainable start, for example map("type", "line").kv("smooth", true). Keys keep
        // their insertion order.
        return map().kv(key, value);
    }

    /**
     * 可链式追加键值的有序 map。
     */
    public static class MapBuilder extends LinkedHashMap<String, Object> {

        public MapBuilder kv(String key, Object value) {
            put(key, value);
            return this;
        }
    }
}
