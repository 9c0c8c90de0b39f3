package kd.bos.openapi.common.util;

import java.util.Objects;

/**
 * Two values; equal when both are equal, so it serves as a map key.
 */
public class Pair<K, V> extends kd.bos.xdb.util.Pair<K, V> {

    public Pair(K key, V value) {
        super(key, value);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Pair && Objects.equals(getKey(), ((Pair<?, ?>) o).getKey()) && Objects.equals(getValue(), ((Pair<?, ?>) o).getValue());
    }

    @Override
    public int hashCode() {
        return Objects.hash(getKey(), getValue());
    }
}
