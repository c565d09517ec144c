/*
 * Callback invoked with each event whose payload has type E.
 */
package com.peltanor.platform;

public interface EventListener<E> {
	public void handleEvent(Event<E> event);
}
