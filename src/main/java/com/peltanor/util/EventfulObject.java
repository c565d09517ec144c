package com.peltanor.util;

import com.peltanor.platform.Event;

/**
 * Implemented by any object that can provide an
 * {@link com.peltanor.platform.Event}.
 *
 * @param <D> The data type that this event contains
 * @param <E> The {@link com.peltanor.platform.Event} that
 * is obtainable from this object.
 */
public interface EventfulObject<D, E extends Event<D>> {

    /**
     * Obtain the event that this object represents
     * 
     * @return An event object
     */
    E getEvent();
}
