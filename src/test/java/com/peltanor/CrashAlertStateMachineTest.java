package com.peltanor;

import static org.junit.Assert.assertEquals;

import com.peltanor.crashalert.CrashAlertEvents;
import com.peltanor.crashalert.CrashAlertStateMachine;
import com.peltanor.platform.Event;
import com.zaldetia.states.StateMachine;
import com.zaldetia.states.StateMachineBase;
import com.zaldetia.states.StateObject;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.StateTransition;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The crash alert definition, parsed from its annotations by registerDefinition, stepped through
 * its transitions. The machine below does on the calling thread what AndroidStateMachine does on
 * the main looper.
 */
public class CrashAlertStateMachineTest {

    static class DirectStateMachine extends StateMachineBase<String> {
        @Override
        protected void handleUnhandledEvent(StateObject<String> state, Event event) {
            dispatchEvent(state, event);
        }

        @Override
        protected boolean performTransition(StateTransition<StateObject> transition, Performer performer) {
            boolean b = performer.perform(transition);
            if (b) {
                if (transition.from() != null)
                    ((StateObject) transition.from()).onExit(transition.event(), ((StateObject) transition.to()));
                ((StateObject) transition.to()).onEnter(transition.event());
            }
            return b;
        }

        @Override
        protected void notifyListeners(String from, String to, Event e) {
            for (Object l : listeners) {
                ((StateMachine.StateMachineListener) l).stateChanged(from, to, e);
            }
        }
    }

    /** The app's crash alert definition, started, with each state it enters added to entered. */
    static DirectStateMachine started(final BlockingQueue<String> entered) {
        DirectStateMachine machine = new DirectStateMachine();
        machine.registerDefinition(CrashAlertStateMachine.CrashAlertStateMachineDefinition.class);
        machine.addListener(new StateMachine.StateMachineListener<String>() {
            @Override
            public void stateChanged(String lastState, String currentState, Event<?> event) {
                entered.add(currentState);
            }
        });
        machine.start();
        return machine;
    }

    @Test
    public void crashThenRecentLocationThenCancel() throws InterruptedException {
        final BlockingQueue<String> entered = new LinkedBlockingQueue<>();
        DirectStateMachine machine = started(entered);
        assertEquals("initialized", entered.poll(5, TimeUnit.SECONDS));

        // An event with no transition from the current state leaves it unchanged.
        machine.handleEvent(new CrashAlertEvents.UserDidCancelEvent(System.currentTimeMillis()));
        machine.handleEvent(new CrashAlertEvents.CrashDetectedEvent(System.currentTimeMillis()));
        assertEquals("determining_location", entered.poll(5, TimeUnit.SECONDS));

        // A fix under 45 s old passes LocationRecentPredicate.
        machine.handleEvent(new CrashAlertEvents.AccurateAndRecentLocationFoundEvent(System.currentTimeMillis()));
        assertEquals("ideal_location_found", entered.poll(5, TimeUnit.SECONDS));

        machine.handleEvent(new CrashAlertEvents.UserDidCancelEvent(System.currentTimeMillis()));
        assertEquals("user_cancelled", entered.poll(5, TimeUnit.SECONDS));
        assertEquals("user_cancelled", machine.state());
        assertEquals("ideal_location_found", machine.history().next());
    }

    @Test
    public void oldLocationGoesStraightToIncidentCreation() throws InterruptedException {
        final BlockingQueue<String> entered = new LinkedBlockingQueue<>();
        DirectStateMachine machine = started(entered);
        machine.handleEvent(new CrashAlertEvents.CrashDetectedEvent(System.currentTimeMillis()));
        machine.handleEvent(new CrashAlertEvents.AccurateAndRecentLocationFoundEvent(System.currentTimeMillis() - 60000L));
        assertEquals("initialized", entered.poll(5, TimeUnit.SECONDS));
        assertEquals("determining_location", entered.poll(5, TimeUnit.SECONDS));
        assertEquals("creating_incident_on_server", entered.poll(5, TimeUnit.SECONDS));
    }
}
