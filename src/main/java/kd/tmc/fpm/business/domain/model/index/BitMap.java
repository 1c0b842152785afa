package kd.tmc.fpm.business.domain.model.index;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An index from keys to values: each value is registered under a set of keys and kept as one bit in each key's set,
 * so the values under any of several keys come from one OR of the sets.
 */
public class BitMap<K, V> {

    private final List<V> values;
    private final Map<K, BitSet> index = new HashMap<>();

    public BitMap(int initialCapacity) {
        this.values = new ArrayList<>(initialCapacity);
    }

    public void addValue(Collection<K> keys, V value) {
        int bit = values.size();
        values.add(value);
        for (K key : keys) {
            index.computeIfAbsent(key, k -> new BitSet()).set(bit);
        }
    }

    /** The values registered under any of the keys, in the order they were added, each once. */
    public List<V> findList(Collection<K> keys) {
        BitSet found = new BitSet();
        for (K key : keys) {
            BitSet bits = index.get(key);
            if (bits != null) {
                found.or(bits);
            }
        }
        List<V> result = new ArrayList<>(found.cardinality());
        for (int i = found.nextSetBit(0); i >= 0; i = found.nextSetBit(i + 1)) {
            result.add(values.get(i));
        }
        return result;
    }

    /** Registers the value under one more key; a value already registered keeps its bit. Empty keys are not indexed. */
    public void addValue(K key, V value) {
        if (isEmptyKey(key)) {
            return;
        }
        int bit = -1;
        for (int i = 0; i < values.size() && bit < 0; i++) {
            if (values.get(i) == value) {
                bit = i;
            }
        }
        if (bit < 0) {
            bit = values.size();
            values.add(value);
        }
        index.computeIfAbsent(key, k -> new BitSet()).set(bit);
    }

    /** The first value registered under any of the non-empty keys, or null. */
    public V findOne(Collection<K> keys) {
        List<K> nonEmpty = new ArrayList<>(keys.size());
        for (K key : keys) {
            if (!isEmptyKey(key)) {
                nonEmpty.add(key);
            }
        }
        List<V> found = findList(nonEmpty);
        return found.isEmpty() ? null : found.get(0);
    }

    private static boolean isEmptyKey(Object key) {
        return key == null || "".equals(key);
    }
}
