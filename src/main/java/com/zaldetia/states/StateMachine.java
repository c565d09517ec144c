package com.zaldetia.states;

import com.peltanor.platform.BaseEvent;
import com.peltanor.platform.Event;
import com.peltanor.platform.EventListener;

import java.util.Iterator;
import java.util.concurrent.TimeUnit;

/**
 * StateMachine interface.
 *
 * A state machine is a Event-Listener.
 * A state machine listens to events and results in a change in it's State.
 *
 * Finally, anyone can observe this state machine for state changes for a machine
 * and take any action it needs to.
 */
public interface StateMachine<S> extends EventListener {

    /**
     * Name of the PREVIOUS placeholder state.
     */
    final static String PREVIOUS_STATE = "SM.Previous";

    /**
     * This can be referenced from a transition to check that the previous state is something expected.
     */
    static final StateObject<String> PREVIOUS = new AbstractState<String>(PREVIOUS_STATE) {
        @Override
        public void onEnter(Event event) {

        }

        @Override
        public void onExit(Event event, StateObject object) {

        }

        @Override
        public void handleEvent(Event event) {

        }
    };

    public void start();
    /**
     * Usually pause pauses the machine if it is started to stop the incoming Events.
     */
    void pause();

    void resume();
    /**
     * Dump current machine state.
     */
    void dump();

    /**
     * Returns state
     * @return state
     */
    S state();


    /**
     * Add Transition
     * @param transition
     */
    void registerTransitions(Iterable<AbstractTransition<S>> transition);

    /**
     * Register States
     * @param stateClazz the states available to this context
     */
    void registerStates(Iterable<StateObject> stateClazz);

    /**
     * Set Context
     * @param context
     * @param <T>
     */
    <T> void setContext(T context);

    /**
     * Get Context
     * @return context
     */
    <T> T context();

    /**
     * Register all transitions and states in the definition class
     */
    void registerDefinition(Class<? extends StateMachineDefinition> clazz);


    /**
     * Delete all transitions
     */
    void deleteAllTransitions();

    /**
     * The history of visited states. Beware this can grow big!
     *
     * @return iterator
     */
    Iterator<S> history();

    /**
     * Check how much time remaining in the current state to timeout.
     */
    long timeRemainingInCurrentState(TimeUnit timeUnit);

    /**
     * Add a state listener to this, who will be notified when a new new state becomes active.
     *
     * @param listener the listener.
     */
    void addListener(StateMachineListener<S> listener);


    /**
     * Interface to listen to the state machine.
     */
    public static interface StateMachineListener<S> {
        /**
         * Notification sent when a new state is announced.
         *
         * @param lastState   the last state, null if none
         * @param currentState the current state, null if none
         * @param event       the event that caused this transition. null if there is no previous event.
         */
        void stateChanged(S lastState, S currentState, Event<?> event);
    }

    /**
     * Timeout Event
     */
    public class Timeout extends BaseEvent<Object> {
        /**
         * Raised when a state's time runs out. Transitions listening for "TIMEOUT" by name match
         * it, since transitions store event names.
         */
        public Timeout(Object data) {
            super("TIMEOUT", data);
        }
    }

    /**
     * Signals a reset. Its name uses the same "_state_machine." prefix as StateMachineStart, which
     * keeps these machine events apart from user event names.
     */
    public class StateMachineReset extends BaseEvent<Object> {
        public StateMachineReset(Object data) {
            super("_state_machine.reset", data);
        }
    }

    /**
     * A start event that always carries null data. Being declared in an interface, it is
     * implicitly public and static.
     */
    final class StateMachineStart implements Event<Object> {
        @Override
        public String name() {
            return "_state_machine.start";
        }

        @Override
        public Object data() {
            return null;
        }
    }
}
