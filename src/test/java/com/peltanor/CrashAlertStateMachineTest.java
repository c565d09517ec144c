package com.peltanor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.peltanor.crashalert.CrashAlertEvents;
import com.peltanor.crashalert.CrashAlertStateMachine;
import com.peltanor.platform.Event;
import com.peltanor.states.AndroidStateMachine;
import com.zaldetia.states.StateMachine;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The crash alert definition on the app's AndroidStateMachine, made as CrashAlertManager makes it:
 * events go out on the shared bus, transitions and listeners run on the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class CrashAlertStateMachineTest {

    final List<String> entered = new ArrayList<>();

    /** The app's crash alert definition, started, with each state it enters added to entered. */
    AndroidStateMachine<String> started() throws Exception {
        AndroidStateMachine<String> machine = new AndroidStateMachine<>(true);
        machine.registerDefinition(CrashAlertStateMachine.CrashAlertStateMachineDefinition.class);
        machine.addListener(new StateMachine.StateMachineListener<String>() {
            @Override
            public void stateChanged(String lastState, String currentState, Event<?> event) {
                entered.add(currentState);
            }
        });
        machine.start();
        enters("initialized");
        return machine;
    }

    /** Runs the main looper until the machine has entered these states, in this order, since the last call. */
    void enters(final String... states) throws Exception {
        assertTrue("entered " + entered, AuthFlowsTest.waitFor(new Callable<Boolean>() {
            @Override public Boolean call() { return entered.size() >= states.length; }
        }));
        assertEquals(Arrays.asList(states), new ArrayList<>(entered));
        entered.clear();
    }

    @Test
    public void crashThenRecentLocationThenCancel() throws Exception {
        AndroidStateMachine<String> machine = started();

        // An event with no transition from the current state leaves it unchanged.
        machine.handleEvent(new CrashAlertEvents.UserDidCancelEvent(System.currentTimeMillis()));
        machine.handleEvent(new CrashAlertEvents.CrashDetectedEvent(System.currentTimeMillis()));
        enters("determining_location");

        // A fix under 45 s old passes LocationRecentPredicate.
        machine.handleEvent(new CrashAlertEvents.AccurateAndRecentLocationFoundEvent(System.currentTimeMillis()));
        enters("ideal_location_found");

        machine.handleEvent(new CrashAlertEvents.UserDidCancelEvent(System.currentTimeMillis()));
        enters("user_cancelled");
        assertEquals("user_cancelled", machine.state());
        assertEquals("ideal_location_found", machine.history().next());
    }

    @Test
    public void oldLocationGoesStraightToIncidentCreation() throws Exception {
        AndroidStateMachine<String> machine = started();
        machine.handleEvent(new CrashAlertEvents.CrashDetectedEvent(System.currentTimeMillis()));
        machine.handleEvent(new CrashAlertEvents.AccurateAndRecentLocationFoundEvent(System.currentTimeMillis() - 60000L));
        enters("determining_location", "creating_incident_on_server");
    }
}
