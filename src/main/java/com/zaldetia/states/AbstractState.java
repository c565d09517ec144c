package com.zaldetia.states;

import com.zaldetia.states.transition.State;

/**
 * Base for named states. Two states are equal when their names are equal, whatever their class or
 * context.
 */
public abstract class AbstractState<S> implements StateObject<S> {

    /**
     * Individual states can store context as an object
     */
    protected Object context;

    /**
     * The state's name
     */
    private S name;

    /**
     * The machine that this state belongs to
     */
    private StateMachine<S> machine;

    /**
     * Create a new state, named after its {@link State} annotation if present
     */
    protected AbstractState() {
        // The annotation is read from the runtime class, so an annotated subclass gets its name
        // without passing one. Without the annotation the name stays null.
        State s = this.getClass().getAnnotation(State.class);

        if(s != null) {
            // Unchecked cast, so S must match the annotation's value type, which is a String.
            this.name = (S) s.value();
        }
    }

    /**
     * Create a new state with the given name
     * @param s the state's name
     */
    protected AbstractState(S s) {
        this.name = s;
    }

    @Override
    public void setMachine(StateMachine<S> sStateMachine) {
        this.machine = sStateMachine;
    }

    @Override
    public StateMachine<S> machine() {
        return this.machine;
    }

    @Override
    public S name() {
        return this.name;
    }

	@Override
	public String toString() {
		return String.valueOf(name());
	}

    @Override
    public long timeout() {
        return 0;
    }

    @Override
    public boolean equals(Object obj) {
        // Compares by name only. Two different instances or classes with equal names count as the
        // same state.
        if(!(obj instanceof StateObject)) {
            return false;
        }
        Object other = ((StateObject) obj).name();
        return name == null ? other == null : name.equals(other);
    }


    /**
     * Predicate to state
     * @param states unwanted states
     * @param <S> states Object
     * @return literal true if the states are not the constraints for the from state.
     */
    public static <S> Predicate<S> ANYSTATE_EXCEPT(final S... states) {
        // Builds the same negated predicate as NOT.
        return new StatePredicate<>(false, states);
    }

    /**
     * Predicate to state
     * @param states to match for
     * @param <S>
     * @return a predicate that is true for any of the given states
     */
    public static <S> Predicate<S> IS(final S... states) {
        return new StatePredicate<>(true, states);
    }

    /**
     * Predicate to state
     * @param states to ignore
     * @param <S>
     * @return a predicate that is true for any state except the given ones
     */
    public static <S> Predicate<S> NOT(final S... states) {
        return new StatePredicate<>(false, states);
    }

    /**
     * With match true, this is true when the state equals any listed value. With match false, it
     * is true when the state equals none of them. An empty list gives always-false or always-true
     * respectively.
     */
    public static class StatePredicate<S> implements Predicate<S> {
        private S[] states;
        private boolean match;

        public StatePredicate(boolean match, S... states) {
            this.states = states;
            this.match = match;
        }

        @Override
        public boolean apply(S state) {
            if(match) {
                for(S s: states) {
                    // The listed value is the receiver, so a null argument simply fails to match.
                    if(s.equals(state)) {
                        return true;
                    }
                }
                return false;
            } else {
                for(S s:  this.states) {
                    if(s.equals(state)) {
                        return false;
                    }
                }
                return true;
            }
        }
    }

}
