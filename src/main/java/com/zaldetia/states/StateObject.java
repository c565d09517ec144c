package com.zaldetia.states;

import com.peltanor.platform.Event;
import com.peltanor.platform.EventListener;

/**
 * The state objects are provided to StateMachines to define the available States. In
 * general a set of states that work together would be defined as inner classes as part
 * of the master state machine class. This allows them to close over the data within the
 * machine as a whole.
 **/


public interface StateObject<S> extends EventListener {

    StateMachine<S> machine();        // back pointer to the owning machine

    void setMachine(StateMachine<S> machine);

    void onEnter(Event<?> event);     // pre-actions upon entry

    void onExit(Event<?> event, StateObject<S> nextState);  // upon leaving

    // Returns the name of this state.
    public S name();

    // Predicate matching every state
    public final static Predicate ANYSTATE = new Predicate() {
        @Override
        public boolean apply(Object o) {
            return true;
        }
    };

    long timeout();
}
