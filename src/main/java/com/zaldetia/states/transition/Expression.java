/*
 * Annotation that describes an event predicate: entity picks which part of an event is tested,
 * operation picks the comparison, and one of the typed value arrays, nullValue or clazz supplies
 * the operands that PredicateFactory reads.
 */
package com.zaldetia.states.transition;

/**
 * Expression to define predicate.
 */
public @interface Expression {

    enum Entity {
        None,
        EventData,
        EventClass,
        EventName,
    }


    enum Operator {
        None, //defines that there is no predicate
        Equal,
        GreaterThan,
        LesserThan,
        NotEqual,
        KindOf,
    }

    Entity entity() default Entity.None;

    Operator operation() default Operator.None;

    String[] stringValue() default {};

    int[] intValue() default {};

    long[] longValue() default {};

    float[] floatValue() default {};

    boolean[] booleanValue() default {};

    boolean nullValue() default false;

    Class[] clazz() default {};
}
