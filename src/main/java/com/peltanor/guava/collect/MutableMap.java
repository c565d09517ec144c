/*
 * Builds small mutable maps inline: each `of` overload starts from the one-pair version and chains
 * the private `with` step, one `put` per extra pair, and each `mapOf` forwards to the `of` of the
 * same arity. The nested builder collects pairs in a `LinkedHashMap` instead and hands that map
 * back, so its result is not a `MutableMap`.
 */
package com.peltanor.guava.collect;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * A HashMap with static factories for small maps: of and mapOf both make a map of the given
 * key/value pairs. The builder keeps insertion order.
 */
public class MutableMap<K, V> extends HashMap<K, V> {

    public MutableMap() {
        super();
    }

    /**
     * Puts one pair and returns this map so the factories can chain. A repeated key replaces the
     * earlier value, so `of("a", 1, "a", 2)` yields a one-entry map holding 2.
     */
    private MutableMap<K, V> with(K k, V v) {
        put(k, v);
        return this;
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1) {
        return new MutableMap<K, V>().with(k1, v1);
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1, K k2, V v2) {
        return MutableMap.<K, V>of(k1, v1).with(k2, v2);
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3) {
        return MutableMap.<K, V>of(k1, v1, k2, v2).with(k3, v3);
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        return MutableMap.<K, V>of(k1, v1, k2, v2, k3, v3).with(k4, v4);
    }

    public static <K, V> MutableMap<K, V> of(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4, K k5, V v5) {
        return MutableMap.<K, V>of(k1, v1, k2, v2, k3, v3, k4, v4).with(k5, v5);
    }

    public static <K, V> MutableMap<K, V> mapOf(K k1, V v1) {
        return MutableMap.<K, V>of(k1, v1);
    }

    public static <K, V> MutableMap<K, V> mapOf(K k1, V v1, K k2, V v2) {
        return MutableMap.<K, V>of(k1, v1, k2, v2);
    }

    public static <K, V> MutableMap<K, V> mapOf(K k1, V v1, K k2, V v2, K k3, V v3) {
        return MutableMap.<K, V>of(k1, v1, k2, v2, k3, v3);
    }

    public static <K, V> MutableMap<K, V> mapOf(K k1, V v1, K k2, V v2, K k3, V v3, K k4, V v4) {
        return MutableMap.<K, V>of(k1, v1, k2, v2, k3, v3, k4, v4);
    }

    /**
     * Collects entries in insertion order; put adds one, build() returns the map.
     */
    public static class builder<K, V> {
        private final LinkedHashMap<K, V> map = new LinkedHashMap<K, V>();

        public builder() {
        }

        public builder<K, V> put(K k, V v) {
            map.put(k, v);
            return this;
        }

        /**
         * Returns the builder's own map rather than a copy, so a later `put` on the same builder
         * also changes a map already built.
         */
        public LinkedHashMap<K, V> build() {
            return map;
        }
    }
}
