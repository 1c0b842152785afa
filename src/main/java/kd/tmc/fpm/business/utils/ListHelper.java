/*
 * Wraps varargs in a new ArrayList or HashSet, so callers can add or remove elements.
 */
package kd.tmc.fpm.business.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 集合工具
 */
public class ListHelper {

    /**
     * @return 可修改的列表
     */
    @SafeVarargs
    public static <T> List<T> asList(T... items) {
        return new ArrayList<>(Arrays.asList(items));
    }

    /**
     * @return 可修改的集合
     */
    @SafeVarargs
    public static <T> Set<T> asSet(T... items) {
        // Duplicate items collapse into one, and the iteration order is that of the HashSet.
        return new HashSet<>(Arrays.asList(items));
    }
}
