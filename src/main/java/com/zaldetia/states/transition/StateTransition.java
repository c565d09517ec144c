/*
 * Read-only view of one transition: the triggering event plus its source and target states.
 */
package com.zaldetia.states.transition;

import com.peltanor.platform.Event;

public interface StateTransition<S> {

    public Event<?> event();

    public S from();

    public S to();

}
