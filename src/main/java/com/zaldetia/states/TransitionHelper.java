/*
 * Defines transitions for the state machine. Each one pairs a from-state predicate and a target
 * state with an event predicate, the event names or classes that trigger it, and an optional
 * performer that does the work of the move. Convenience constructors turn a plain from-state into
 * a predicate with AbstractState.IS and default the event predicate. Builder collects the same
 * pieces fluently and checks them in build().
 */
package com.zaldetia.states;

import com.peltanor.platform.Event;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.StateTransition;

public class TransitionHelper<S>
    extends AbstractTransition<S> {

    private Performer<StateObject<S>> transitionPerformer;


    /**
     * Constructors without an event predicate use truePredicate and pass the Event array on to
     * AbstractTransition.
     */
    public TransitionHelper(Predicate<S> from,
                            S to,
                            Event... events) {
        this(from, to, truePredicate, events);
    }

    public TransitionHelper(S from,
                            S to,
                            Event... events) {
        this(from, to, truePredicate, events);
    }

    public TransitionHelper(S from,
                            S to,
                            Predicate<Event<?>> predicate,
                            Event... events) {
        this(AbstractState.IS(from), to, predicate, events);
    }

    public TransitionHelper(Predicate<S> from,
                            S to,
                            Predicate<Event<?>> predicate,
                            Event... events) {
        super(from, to, predicate, events);
    }


    /**
     * Only the constructors that take a performer set one; the others leave it null.
     */
    public TransitionHelper(Predicate<S> from,
                            S to,
                            Predicate<Event<?>> predicate,
                            Performer<StateObject<S>> performer,
                            String... events) {
        super(from, to, predicate, events);
        this.transitionPerformer = performer;
    }


    public TransitionHelper(Predicate<S> from,
                            S to,
                            Predicate<Event<?>> predicate,
                            Performer<StateObject<S>> performer,
                            String[] events,
                            Class<? extends Event<?>>[] classes) {
        super(
                 from,
                 to,
                 predicate,
                 events,
                 classes
        );

        this.transitionPerformer = performer;
    }


    @Override
    public boolean perform(StateTransition<StateObject<S>> t) {
        boolean performResult = true;


        if (transitionPerformer != null) {
            performResult = transitionPerformer.perform(t);
        }

        return performResult;
    }


    /**
     * builder() and transition() both return a new, empty Builder.
     */
    public static <S> Builder<S> builder() {
        return new Builder<S>();
    }

    public static <S> Builder<S> transition() {
        return new Builder<S>();
    }

    public static class Builder<S> {
        private S to;
        private Predicate<S> from;
        private Predicate<Event<?>> predicate;
        private Performer<StateObject<S>> perform;     // Work for the state
        private String[] events;    // names of the events that trigger the transition
        private Class<? extends Event<?>>[] eventClasses;

        public Builder from(S from) {
            // A from value that is itself a Predicate is used directly, instead of being wrapped
            // in an equality test by AbstractState.IS.
            if (from instanceof Predicate) {
                return from((Predicate<S>) from);
            } else {
                this.from = AbstractState.IS(from);
            }

            return this;

        }

        public Builder<S> from(Predicate<S> from) {
            this.from = from;
            return this;
        }

        public Builder<S> to(S to) {
            this.to = to;
            return this;
        }

        public Builder<S> constraint(Predicate<Event<?>> constraint) {
            this.predicate = constraint;
            return this;
        }

        /**
         * Only the events' names are kept, so matching is by name. Each when call with events or
         * strings replaces the names set before rather than adding to them.
         */
        public Builder<S> when(Event... event) {
            int i = 0;
            String[] eventStrings = new String[event.length];


            for (Event e : event) {
                eventStrings[i++] = e.name();
            }

            this.events = eventStrings;

            return this;
        }


        public Builder when(String... events) {
            this.events = events;

            return this;
        }


        /**
         * Class triggers are stored apart from names, so a transition can have both.
         */
        public Builder<S> when(Class<? extends Event<?>>... eventClasses) {
            this.eventClasses = eventClasses;
            return this;
        }

        public Builder<S> perform(Performer<StateObject<S>> perform) {
            this.perform = perform;
            return this;
        }

        public AbstractTransition<S> occurs() {
            return this.build();
        }

        /**
         * Example: transition().from("IDLE").to("RUNNING").when("go").build() fires on events
         * named go while the state is IDLE. Leaving out from, to, or every trigger throws
         * IllegalStateException, and a missing constraint becomes truePredicate.
         */
        public AbstractTransition<S> build() {
            if (from == null || to == null) {
                throw new IllegalStateException("Transitin defn not complete");
            }

            if (events == null && eventClasses == null) {
                throw new IllegalStateException("Transitin defn not complete");
            }

            if (predicate == null) {
                predicate = truePredicate;
            }


            return
                new TransitionHelper<S>(from,
                                        to,
                                        predicate,
                                        perform,
                                        events,
                                        eventClasses
                );
        }
    }


}
