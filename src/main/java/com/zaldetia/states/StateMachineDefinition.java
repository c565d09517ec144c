package com.zaldetia.states;

/**
 * Marker interface for classes that define the states and transitions of a state machine.
 */
public interface StateMachineDefinition {
}
