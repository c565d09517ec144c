package com.peltanor.guava.primitives;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@code long} values.
 */
public final class Longs {

    private Longs() {
    }

    /**
     * Returns the values as a list of boxed values, in order.
     */
    public static List<Long> a(long... values) {
        List<Long> list = new ArrayList<Long>(values.length);
        for (long v : values) {
            list.add(v);
        }
        return list;
    }
}
