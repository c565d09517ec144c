/*
 * One-method test on a value; matches states and gates transitions on events.
 */
package com.zaldetia.states;

public interface Predicate<T> {
    boolean apply(T t);
}
