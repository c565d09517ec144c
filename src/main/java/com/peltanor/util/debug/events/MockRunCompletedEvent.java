/*
 * Empty class with no fields or methods; instances carry no data.
 */
package com.peltanor.util.debug.events;

public class MockRunCompletedEvent {

}
