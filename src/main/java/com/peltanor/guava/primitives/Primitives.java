package com.peltanor.guava.primitives;

import java.util.HashMap;
import java.util.Map;

/**
 * Maps primitive classes to their wrapper classes and back.
 */
public final class Primitives {

    private static final Map<Class<?>, Class<?>> PRIMITIVE_TO_WRAPPER = new HashMap<Class<?>, Class<?>>();
    private static final Map<Class<?>, Class<?>> WRAPPER_TO_PRIMITIVE = new HashMap<Class<?>, Class<?>>();

    static {
        add(boolean.class, Boolean.class);
        add(byte.class, Byte.class);
        add(char.class, Character.class);
        add(double.class, Double.class);
        add(float.class, Float.class);
        add(int.class, Integer.class);
        add(long.class, Long.class);
        add(short.class, Short.class);
        add(void.class, Void.class);
    }

    private Primitives() {
    }

    private static void add(Class<?> primitive, Class<?> wrapper) {
        PRIMITIVE_TO_WRAPPER.put(primitive, wrapper);
        WRAPPER_TO_PRIMITIVE.put(wrapper, primitive);
    }

    /**
     * Returns the wrapper class of a primitive class, or the class itself otherwise.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> wrap(Class<T> type) {
        Class<T> wrapped = (Class<T>) PRIMITIVE_TO_WRAPPER.get(type);
        return wrapped == null ? type : wrapped;
    }

    /**
     * Returns the primitive class of a wrapper class, or the class itself otherwise.
     */
    @SuppressWarnings("unchecked")
    public static <T> Class<T> unwrap(Class<T> type) {
        Class<T> unwrapped = (Class<T>) WRAPPER_TO_PRIMITIVE.get(type);
        return unwrapped == null ? type : unwrapped;
    }
}
