/*
 * Turns an Expression annotation into a Predicate over platform events. createPredicate switches
 * on the expression's operation, and for Equal and NotEqual also on its entity, then builds one of
 * the nested predicate classes. Each of those classes captures its operands at construction and
 * tests an event in apply. The equality-style classes take a boolean that inverts the result for
 * NotEqual. Operations with no case in the switch leave the result null, so callers must check for
 * it.
 */
package com.zaldetia.states.transition;

import com.google.common.primitives.Booleans;
import com.google.common.primitives.Floats;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.peltanor.platform.Event;
import com.zaldetia.states.Predicate;

import java.util.Arrays;
import java.util.List;

/**
 * Creates predicates on events from {@link Expression} definitions.
 */
public class PredicateFactory {

    /**
     * Creates a predicate from an Expression
     * @param expression mostly defined by {@link Transition}
     * @return returns a Predicate, or null if the operation is not supported
     */
    public static Predicate<Event<?>> createPredicate(Expression expression) {
        // Stays null when the switch has no matching case, which for None and LesserThan means the
        // method returns null.
        Predicate<Event<?>> p = null;

        // Switching on a null enum would throw NullPointerException, so this guard raises a
        // descriptive error first.
        if(expression.operation() == null)
            throw new IllegalArgumentException("Operation is abset in Expression " + expression);

        // The entity is consulted only for Equal and NotEqual; the KindOf and GreaterThan cases
        // ignore it.
        switch (expression.operation()) {
            case KindOf:
                // An empty clazz array is rejected here, so a KindOfPredicate built by this
                // factory always has at least one class.
                if(expression.clazz().length > 0)
                    p = new KindOfPredicate(expression.clazz());
                else
                    throw new IllegalArgumentException("Kind Of predicate doesnt have any classes defined in Clazz param");
                break;
            case Equal:
                // Name and class comparisons get dedicated predicates; any other entity, including
                // None and EventData, compares the event data against the typed values.
                if(expression.entity() == Expression.Entity.EventName)
                    p = new EventNamePredicate(expression.stringValue(), true);
                else if(expression.entity() == Expression.Entity.EventClass)
                    p = new EventClassPredicate(expression.clazz(), true);
                else
                    p = new EqualPredicate(expression, true);
                break;
            // Same routing as Equal, with false passed so that each predicate inverts its result.
            case NotEqual:
                if(expression.entity() == Expression.Entity.EventName)
                    p = new EventNamePredicate(expression.stringValue(), false);
                else if(expression.entity() == Expression.Entity.EventClass)
                    p = new EventClassPredicate(expression.clazz(), false);
                else
                    p = new EqualPredicate(expression, false);
                break;
            case GreaterThan:
                // The factory always passes true for the greaterThan flag.
                p = new GreaterThanPredicate(expression, true);
                break;
        }


        return p;
    }

    /**
     * Checks if event's class is of kind or derived from
     * the first of the given classes.
     */
    public static class KindOfPredicate implements Predicate<Event<?>> {
        private Class[] clazzes;

        public KindOfPredicate(Class[] clazzes) {
            this.clazzes = clazzes;
        }

        @Override
        public boolean apply(Event event) {
            // Matches subclasses too, but only the first element is examined: with clazzes
            // {A.class, B.class}, an event whose class extends A passes, while an event of class B
            // fails.
            return (0 < clazzes.length) ? clazzes[0].isAssignableFrom(event.getClass()) : false;
        }
    }

    /**
     * Checks if event's data is equal/not equal to given primitive.
     */
    public static class EqualPredicate implements Predicate<Event<?>> {
        private boolean positiveEvaluation;
        private Expression expression;
        /**
         * Typed operand list taken from whichever value array is non-empty; the Guava asList views
         * box the primitives.
         */
        List values;
        /**
         * When set, apply only tests whether the data is null and does not consult values.
         */
        boolean nullValue = false;

        public EqualPredicate(Expression expression, boolean positiveEvaluation) {
            this.positiveEvaluation = positiveEvaluation;
            this.expression = expression;

            //expressions must give one thing per. You cannot use an expression to define more than one types
            //for values.
            int memberCount = 0;

            // Each non-empty source overwrites values and increments memberCount, so supplying two
            // kinds is caught by the check below rather than silently keeping the last one.
            if(this.expression.stringValue().length > 0) {
                values = Arrays.asList(this.expression.stringValue());
                memberCount++;
            }
            if(this.expression.intValue().length > 0) {
                values = Ints.asList(this.expression.intValue());
                memberCount++;
            }

            if(this.expression.floatValue().length > 0) {
                values = Floats.asList(this.expression.floatValue());
                memberCount++;
            }

            if(this.expression.booleanValue().length > 0) {
                values = Booleans.asList(this.expression.booleanValue());
                memberCount++;
            }
            if(this.expression.longValue().length > 0) {
                values = Longs.asList(this.expression.longValue());
                memberCount++;
            }
            if(this.expression.nullValue() == true) {
                nullValue = true;
                memberCount++;
            }

            // nullValue counts as a kind too, so nullValue true together with, for example,
            // intValue {1} is rejected.
            if(memberCount > 1) {
                throw new IllegalArgumentException("More than one type of value given for Predicate " + expression);
            }
        }

        @Override
        public boolean apply(Event event) {
            boolean r = false;

            if(nullValue) {
                if(event.data() == null)
                    r = true;
            } else {
                // List.contains uses equals, so the data must have the same boxed type: intValue
                // {5} matches Integer 5 but not Long 5L.
                r = values.contains(event.data());
            }

            // Inverts the result for NotEqual: with nullValue set and non-null data, r is false
            // and becomes true.
            if(!positiveEvaluation) {
                if(!r)
                    r = true;
                else
                    r = false;
            }

            return r;
        }
    }


    /**
     * Contains given event String.
     */
    public static class EventNamePredicate implements Predicate<Event<?>> {
        private String[] names;
        private boolean positive;


        public EventNamePredicate(String[] names, boolean positive) {
            this.positive = positive;
            this.names = names;
        }


        @Override
        public boolean apply(Event event) {
            boolean r = false;

            // True if the event name equals any listed name: names {"A","B"} with event name "B"
            // gives true, and an empty array gives false.
            for (String name : names) {
                r = r || event.name().equals(name);
            }

            // For NotEqual the result flips, so an empty names array then accepts every event.
            if(!positive) {
                if(!r)
                    r = true;
                else
                    r=false;
            }

            return r;
        }

    }

    /**
     * Compare given event class
     */
    public static class EventClassPredicate implements Predicate<Event<?>> {
        private Class[] classes;
        private boolean positive;


        public EventClassPredicate(Class[] c, boolean positive) {
            this.positive = positive;
            this.classes = c;
        }


        @Override
        public boolean apply(Event event) {
            boolean r = false;

            for(Class c : classes) {
                // Exact class equality, unlike KindOfPredicate: an event whose class extends a
                // listed class does not match.
                r = r || event.getClass().equals(c);
            }

            if(!positive) {
                if(!r)
                    r = true;
                else
                    r=false;
            }

            return r;
        }

    }

    /**
     * Gathers its comparison operands the same way as EqualPredicate, except that nullValue is
     * neither read nor counted.
     */
    public static class GreaterThanPredicate implements Predicate<Event<?>> {
        private boolean greaterThan;
        private Expression expression;
        private Iterable values;

        public GreaterThanPredicate(Expression expression, boolean greaterThan) {
            this.greaterThan = greaterThan;
            this.expression = expression;

            int memberCount = 0;

            if(this.expression.stringValue().length > 0) {
                values = Arrays.asList(this.expression.stringValue());
                memberCount++;
            }
            if(this.expression.intValue().length > 0) {
               values = Ints.asList(this.expression.intValue());
               memberCount++;
            }

            if(this.expression.floatValue().length > 0) {
               values = Floats.asList(this.expression.floatValue());
               memberCount++;
            }

            if(this.expression.booleanValue().length > 0) {
               values = Booleans.asList(this.expression.booleanValue());
               memberCount++;
            }
            if(this.expression.longValue().length > 0) {
               values = Longs.asList(this.expression.longValue());
               memberCount++;
            }

            if(memberCount > 1) {
                throw new IllegalArgumentException("More than one type of value given for Predicate " + this.expression);
            }
        }

        @Override
        public boolean apply(Event event) {
            boolean ret = false;

            return ret;
        }

    }




}
