package com.peltanor.guava.primitives;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@code boolean} values.
 */
public final class Booleans {

    private Booleans() {
    }

    /**
     * Returns the values as a list of boxed values, in order.
     */
    public static List<Boolean> a(boolean... values) {
        List<Boolean> list = new ArrayList<Boolean>(values.length);
        for (boolean v : values) {
            list.add(v);
        }
        return list;
    }
}
