package com.elrotec.base.common.entity;

import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * An immutable key and value; two pairs are equal when both parts are equal.
 */
@Data
@AllArgsConstructor
public class Pair<K, V> {
    private final K key;
    private final V value;

    public static <K, V> Pair<K, V> of(K key, V value) {
        return new Pair<>(key, value);
    }
}
