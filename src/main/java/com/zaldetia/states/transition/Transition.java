package com.zaldetia.states.transition;

import com.peltanor.platform.Event;
import com.zaldetia.states.Predicate;
import com.zaldetia.states.StateObject;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * This annotation defines a transition for a {@link com.zaldetia.states.transition.State}.
 */
@Retention(RetentionPolicy.RUNTIME)
public @interface Transition {

    /**
     * Identifier for the transition this is used when you want two or more transition events producing the same transition
     * you can bind them using the Id.
     */
    String id() default "";

    /**
     * State that you are transiting to. There can be multiple transitions to reach a state.
     * It can be same as from() this will be a cycle like in state machine.
     */
    String to();

    /**
     * State you are transiting from. There can be multiple transitions from a state.
     * It can be same as to() this is targeted for self loops.
     */
    String from() default "";

    /**
     * Predicate defined by an expression.
     * A predicate on @class com.peltanor.platform.Event when given event are applied to the predicate
     * and is positively evaluated(APPLY must return true.) the transition is possible from state to next.
     */
    Expression predicate() default @Expression();

    /**
     * State from where transition happens. You must define it only if from is not defined
     * If you do such as
     * fromAnyOf = {"One", "Two"} then, only if one of the state in the list is the current state,
     * the transition is possible.
     */
    String[] fromAnyOf() default {};

    /**
     * On the contrary, if you say
     * fromAnyExcept = {"One", "Two"}, then all states except one,two will be considered valid.
     */
    String[] fromAnyExcept() default {};

    /**
     * Class is the Class of data associated with the Event.
     * Now, there can be many types of events associated with a transition.
     * Think of different signals Breaks, Speed are associated with state brake.
     * You could define different predicates to hint that.
     */
    Class<? extends Event<?>>[] on();

    /**
     * Defines predicate P on how to treat the data for this transition.
     */
    Class<? extends Predicate<Event<?>>> predicateClass() default TruePredicate.class;

    /**
     * Defines what happens within this transition. Sometimes you dont want to change the state but do something else.
     */
    Class<? extends Performer<StateObject>> performer() default DummyPerformer.class;



    /**
     * Transition only if one of the event is defined in {@link Transition#onEvent} list.
     */
    String[] onEvent() default {};


    /**
     * Predicate that always evaluates to true.
     */
    final class TruePredicate implements Predicate<Event<?>> {

        /**
         * Default for predicateClass and for State.restartTimerOnReEnter, so every event passes
         * unless another predicate is given.
         */
        @Override
        public boolean apply(Event<?> event) {
            return true;
        }
    }
    /**
     * Rejects every event, so a transition that uses it never passes its predicate.
     */
    final class FalsePredicate implements Predicate<Event<?>> {

        @Override
        public boolean apply(Event<?> event) {
            return false;
        }
    }

}
