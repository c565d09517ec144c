package com.zaldetia.states.transition;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation can be used to define multiple transitions.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Transitions {

    /**
     * Each entry is a complete Transition, so one type can declare several transitions.
     */
    Transition[] value();
}
