package com.zaldetia.states.transition;

import com.peltanor.platform.Event;
import com.zaldetia.states.Predicate;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * This annotation defines a state globally.
 *
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface State {
    /**
     * name of the state.
     */
    String value();

    /**
     * timeout of the state.
     */
    long timeout() default 0;

    /**Predicate deciding whether the timer is restarted when the state is re-entered.*/
    Class<? extends Predicate<Event<?>>> restartTimerOnReEnter() default Transition.TruePredicate.class;

    /**If true no object of the same state will be created.*/
    boolean reuseOnReEnter() default false;
    /**
     * Transitions that belong to this state. The default is an empty array.
     */
    Transition[] transitions() default {};

}
