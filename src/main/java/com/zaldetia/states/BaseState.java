package com.zaldetia.states;

import com.peltanor.platform.Event;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BaseState<S> extends AbstractState<S> {

    protected Long enteredTime;

    /**
     * Records the time this state was entered.
     */
    @Override
    public void onEnter(Event<?> event) {
        // Wall-clock milliseconds. enteredTime stays null until the first onEnter.
        this.enteredTime = System.currentTimeMillis();
    }
    /**
     * Does nothing by default.
     */
	@Override
	public void onExit(Event<?> event, StateObject<S> next) {

	}

    /**
     * Basic handleEvent implementation that just logs events.
     *
     * @param event the received event
     */
    @Override
    public void handleEvent(Event event) {
        // The event must be non-null. Nothing is logged when its toString() returns null.
        if(event.toString() != null) {
            Logger.getLogger(getClass().getSimpleName()).log(Level.INFO, event.toString());
        }
    }
}
