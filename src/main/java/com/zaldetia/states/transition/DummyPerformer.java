/*
 * Transition performer that takes no action and always reports success for any transition.
 */
package com.zaldetia.states.transition;

import com.zaldetia.states.StateObject;

final class DummyPerformer implements Performer<StateObject> {
    public DummyPerformer() {}

    @Override
    public boolean perform(StateTransition<StateObject> stateTransition) {
        return true;
    }
}
