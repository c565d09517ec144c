package com.peltanor.guava.primitives;

import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for {@code float} values.
 */
public final class Floats {

    private Floats() {
    }

    /**
     * Returns the values as a list of boxed values, in order.
     */
    public static List<Float> a(float... values) {
        List<Float> list = new ArrayList<Float>(values.length);
        for (float v : values) {
            list.add(v);
        }
        return list;
    }
}
