package com.zaldetia.states.exceptions;

/**
 * {@link com.zaldetia.states.Predicate} failed with given inputs.
 */
public class PredicateFailureException extends Exception {

    /**
     * The id becomes the exception message, as returned by getMessage.
     */
    public PredicateFailureException(String id) {
        super(id);
    }
}
