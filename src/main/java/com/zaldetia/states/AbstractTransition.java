package com.zaldetia.states;

import com.peltanor.platform.Event;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.StateTransition;

/**
 *
 * Typed transition class
 *
 */
public abstract class AbstractTransition<S> implements Predicate<Event<?>>, Performer<StateObject<S>>, StateTransition<S> {

    /**
     * A shared, stateless instance that stands in whenever no constraint is given.
     */
    public static final Predicate<Event<?>> truePredicate = new TruePredicate();
    /**
     * The event
     */
    private Event<?> event;

    /**
     * The from state, in case the transition is on the entry of a state
     */
    private S fromState;

    /**
     * The from predicate
     */
    private Predicate<S> from;

    /**
     * The to state
     */
    private S to;

    /**
     * An array of events to listen for.
     */
    private String[] events;

    /**
     * Event classes to listen for, as an alternative to event names.
     */
    private Class<? extends Event<?>>[] eventClasses;

    /**
     * The predicate to apply on event to decide whether to actually perform the transition
     */
    private Predicate<Event<?>> predicate;

    protected AbstractTransition() {

    }
    /**
     * Your abstract transition, with a typed from and typed to, in a from state to a to state.
     * @param from from where the transition is valid.
     * @param to where to transit to.
     */
    public AbstractTransition(final Predicate<S> from, final S to, final Predicate<Event<?>> predicate, final String... events ){
        this.from = from;
        this.to = to;
        this.events = events;

        // if there is no predicate defined, use a true predicate
        this.predicate = (predicate == null) ? truePredicate : predicate;
    }

    public AbstractTransition(final Predicate<S> from, final S to, final Predicate<Event<?>> predicate, final Event<?>[] events) {
        this(from, to, predicate, events, null);
    }


    /**
     * Event instances take precedence. When events is non-null, only their names are kept and
     * eventClasses is ignored. Classes are stored only when events is null.
     */
    public AbstractTransition(final Predicate<S> from, final S to, final Predicate<Event<?>> predicate, final Event<?>[] events, final Class<? extends Event<?>>[] eventClasses ) {
        // The String[] cast selects the varargs-name constructor, so the from, to and predicate
        // defaulting happens in one place.
        this(from, to, predicate, (String[]) null);
        if(events != null) {
            this.events = new String[events.length];
            int i = 0;
            for(Event<?> e : events) {
                // Only the name is kept, so any two events with the same name trigger this
                // transition alike.
                this.events[i++] = e.name();
            }
        } else if(eventClasses != null) {
            this.eventClasses = eventClasses;
        }
    }

    public AbstractTransition(final Predicate<S> from, final S to, final Predicate<Event<?>> predicate, final String[] events, final Class<? extends Event<?>>[] eventClasses) {
        this(from, to, predicate, events);
        this.eventClasses = eventClasses;
    }

    /**
     * Package-private; from() returns null until this is called.
     */
    void setFromState(final S fromState) {
        this.fromState = fromState;
    }

    @Override
    public S from() {
        return this.fromState;
    }

    void setEvent(final Event<?> event) {
        this.event = event;
    }

    @Override
    public Event<?> event() {
        return this.event;
    }

    /**
     * The predicate on the from state
     * @return predicate
     */
    public Predicate<S> fromPredicate() {
        return this.from;
    }

    /**
     *
     * @return where we transition to if everything checks
     */
    @Override
    public S to() {
        return to;
    }

    /**
     * Default implementation, always false.
     * @param event
     * @return false
     */
    @Override
    public boolean apply(Event<?> event) {
        return false;
    }

    /**
     * The predicate to evaluate before letting transition occur
     * @return
     */
    public Predicate<Event<?>> predicate() {
        return predicate;
    }

    /**
     * Returns this transition as its own performer.
     */

    public Performer<StateObject<S>> performer() {
        return this;
    }

    String[] events() {
        return this.events;
    }

    /**
     * May be null when the transition was built from names or event instances.
     */
    public Class[] eventClasses() {
        return this.eventClasses;
    }


    private static class TruePredicate implements Predicate<Event<?>> {
        @Override
        public boolean apply(Event<?> event) {
            return true;
        }
    }

}
