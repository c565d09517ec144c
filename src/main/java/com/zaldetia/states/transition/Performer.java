package com.zaldetia.states.transition;

/**
 * A generic interface defining the action performed during a transition.
 */
public interface Performer<S> {
    /**
     * Performs the action for the given transition.
     *
     * @param transition the transition being performed
     * @return true if yes
     */
    boolean perform(StateTransition<S> transition);
}
