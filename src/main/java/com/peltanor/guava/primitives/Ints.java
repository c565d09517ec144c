package com.peltanor.guava.primitives;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@code int} values.
 */
public final class Ints {

    private Ints() {
    }

    /**
     * Returns the values as a list of boxed values, in order.
     */
    public static List<Integer> a(int... values) {
        List<Integer> list = new ArrayList<Integer>(values.length);
        for (int v : values) {
            list.add(v);
        }
        return list;
    }
}
