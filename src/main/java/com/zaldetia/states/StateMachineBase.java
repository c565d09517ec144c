/*
 * Drives a state machine whose current state changes when an incoming event matches a registered
 * transition. Every registration, pause, resume and event runs as a task on one single-threaded
 * executor, so these take effect in the order they were submitted. Transitions are indexed by
 * event name and by event class. doHandleEvent picks the first transition whose from-predicate and
 * event predicate both accept. switchState then resolves the target StateObject, asks the subclass
 * to perform the move, records history, notifies listeners and rearms the state timeout. Timeouts
 * run either on a private scheduler, which feeds a Timeout event back through handleEvent, or on
 * TimerListeners, whose expiries can come back through onTimeout.
 */
package com.zaldetia.states;

import com.peltanor.platform.Event;
import com.peltanor.util.logger.AutomaticLogManager;
import com.zaldetia.states.exceptions.PredicateFailureException;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.State;
import com.zaldetia.states.transition.StateTransition;
import com.zaldetia.states.transition.Transition;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

public abstract class StateMachineBase<S> implements StateMachine<S> {


    private static final Predicate<Event<?>> truePredicateInstance = new Transition.TruePredicate();
    private Object context;
    /**
     * Transitions keyed by event name. Each list is in registration order, which is the order
     * doHandleEvent tries them.
     */
    private HashMap<Object, ArrayList<AbstractTransition<S>>>
        eventTransitions = new HashMap<Object, ArrayList<AbstractTransition<S>>>();
    /**
     * Transitions keyed by exact event class. They are consulted only when the name lookup yields
     * no transitions.
     */
    private HashMap<Class, ArrayList<AbstractTransition<S>>>
        eventClassTransitions = new HashMap<Class, ArrayList<AbstractTransition<S>>>();


    /**
     * Object for currentState. It may stay null until the first transition, and switchState fills
     * it in when a known state name has no object yet.
     */
    protected StateObject<S> currentStateObject = null;
    private DefinitionParser<S> definitionParser;

    /**
     * Previous states, most recent first, since push adds at the head. It is trimmed to
     * historySize() before each push, so it can briefly hold one more entry.
     */
    protected final LinkedList<S> history = new LinkedList<S>();
    protected final HashSet<StateObject> states = new HashSet<StateObject>();
    protected final ArrayList<StateMachine.StateMachineListener<S>> listeners =
        new ArrayList<StateMachine.StateMachineListener<S>>();

    /**
     * The single worker thread means queued tasks never overlap, and a task sees the effects of
     * every task queued before it.
     */
    private final ExecutorService
        executor =
        Executors.newSingleThreadExecutor(new HighPriorityThreadFactory());

    private Map<String, Class<? extends StateObject<S>>> stateMap =
        new HashMap<String, Class<? extends StateObject<S>>>();


    List<TimerListener> timerListeners = new ArrayList<TimerListener>();
    /**
     * Set by the one-argument constructor. When true, notifyStartTimeout and notifyCancelTimer
     * talk only to timerListeners and leave the internal scheduler alone.
     */
    public boolean useExternalTimeouts = false;
    private boolean shutdown;
    /**
     * Volatile, so isPaused() called on another thread sees writes made on the executor thread.
     */
    private volatile boolean paused;

    /**
     * Handle of the internally scheduled timeout, kept so notifyCancelTimer can cancel it.
     */
    private ScheduledFuture<S> stateTimer;
    private long defaultTimeout = 10 * 1000; //10 seconds
    /**
     * Length of the armed timeout in ms, with timeoutStartTime as its start. Both are zero when
     * none is armed, which timeRemainingInCurrentState treats as having no timeout.
     */
    private long currentStateTimeout;
    private long timeoutStartTime;
    /**
     * Timeout length saved by pause() so that resume() can rearm it.
     */
    private long remainingTimeAtPause;
    private ScheduledThreadPoolExecutor scheduler;


    /**
     * Receives start and cancel requests in place of the internal scheduler when
     * useExternalTimeouts is set; expiries can be reported back through onTimeout.
     */
    public interface TimerListener {
        public void startTimer(long timeoutLength);

        public void cancelTimer();
    }

    //
    // The weird case where we begin with no current state.
    //
    private S currentState = null;


    /**
     * The scheduler is created even when externalTimer is true, so startTimeout stays callable
     * either way.
     */
    public StateMachineBase(boolean externalTimer) {
        definitionParser = new DefinitionParser<S>(this);
        scheduler = new ScheduledThreadPoolExecutor(1);
        useExternalTimeouts = externalTimer;
        currentState = null;
    }

    public StateMachineBase() {
        currentState = null;
        definitionParser = new DefinitionParser<S>(this);
        scheduler = new ScheduledThreadPoolExecutor(1);
    }

    /**
     * Stops both pools when the machine is collected; under shutdown() tasks already submitted
     * still run.
     */
    @Override
    public void finalize() {
        executor.shutdown();
        scheduler.shutdown();
    }

    @Override
    public final <T> void setContext(T context) {
        this.context = context;
    }

    @Override
    public final <T> T context() {
        return (T) this.context;
    }

    /**
     * Queued rather than applied directly, so the listener is in the list before any event queued
     * after this call is handled.
     */
    @Override
    public final void addListener(final StateMachine.StateMachineListener<S> listener) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                StateMachineBase.this.listeners.add(listener);
            }
        });
    }

    public final void removeListener(final StateMachine.StateMachineListener<S> listener) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                StateMachineBase.this.listeners.remove(listener);
            }
        });
    }

    /**
     * Each object is added once; objects already present by equals are skipped.
     */
    @Override
    public final void registerStates(final Iterable<StateObject> states) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                for (StateObject object : states) {
                    if (!StateMachineBase.this.states.contains(object)) {
                        StateMachineBase.this.states.add(object);
                    }
                }
            }
        });
    }

    @Override
    public final void pause() {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // Only the first of repeated pauses saves the timeout, because notifyCancelTimer
                // zeroes currentStateTimeout. Without this check, pausing twice with a 10000 ms
                // timeout would save 0 on the second pause, and resume would not rearm.
                if (!paused) {
                    remainingTimeAtPause = currentStateTimeout;
                }
                notifyCancelTimer();
                // While paused, doHandleEvent drops events instead of deferring them.
                paused = true;
            }
        });

    }

    @Override
    public final void resume() {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // A resume without a prior pause does nothing.
                if (StateMachineBase.this.paused) {
                    StateMachineBase.this.paused = false;
                    // Restarts with the current state's full timeout, if it had one at pause.
                    if (StateMachineBase.this.remainingTimeAtPause > 0) {
                        StateMachineBase
                            .this
                            .notifyStartTimeout(StateMachineBase.this.remainingTimeAtPause);
                    }
                }
            }
        });
    }

    @Override
    public final void deleteAllTransitions() {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // Refuses events until start() runs again and forgets the current state and
                // history. Registered states and listeners are kept.
                shutdown = true;
                eventClassTransitions.clear();
                eventTransitions.clear();
                history.clear();
                currentState = null;
                notifyCancelTimer();
            }
        });
    }

    @Override
    public final void registerTransitions(Iterable<AbstractTransition<S>> transitions) {
        // Each transition is queued separately in iteration order, which keeps their try order.
        for (AbstractTransition<S> transition : transitions) {
            registerTransition(transition);
        }
    }

    public final void registerTransition(final AbstractTransition<S> t) {
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // One transition may be indexed under several names and classes. Registering the
                // same object twice adds it twice to each list.
                if (t.events() != null) {
                    for (String event : t.events()) {
                        ArrayList<AbstractTransition<S>> list = eventTransitions.get(event);
                        // Creates the list on the first use of a name; the put that follows is
                        // harmless for an existing list.
                        if (list == null) {
                            list = new ArrayList<AbstractTransition<S>>();
                        }
                        list.add(t);
                        eventTransitions.put(event, list);
                    }
                }

                if (t.eventClasses() != null) {
                    for (Class eventClass : t.eventClasses()) {
                        ArrayList list = eventClassTransitions.get(eventClass);
                        if (list == null) {
                            list = new ArrayList<AbstractTransition<S>>();
                        }
                        list.add(t);
                        eventClassTransitions.put(eventClass, list);
                    }
                }
            }
        });
    }

    /**
     * Parses on the caller thread. The transitions are queued, but stateMap is replaced at once
     * with the parser's states.
     */
    @Override
    public final void registerDefinition(Class<? extends StateMachineDefinition> c) {
        definitionParser.addDefinition(c);
        registerTransitions(definitionParser.transitions());
        stateMap = definitionParser.states();
    }

    @Override
    public final void start() {
        // Runs after any deleteAllTransitions() queued before this call.
        this.executor.submit(new Runnable() {
            @Override
            public void run() {
                // Clears shutdown only when no state is current, so start() on a running machine
                // leaves it as it is. After deleteAllTransitions both conditions hold, and the
                // machine can start again.
                if (currentState == null) {
                    shutdown = false;
                }
            }
        });
        // Queued right behind it, so it is handled before any event sent after start().
        handleEvent(new StateMachine.StateMachineStart());
    }


    @Override
    public final Iterator<S> history() {
        // Iterator over the live list, most recent state first, read without going through the
        // executor.
        return this.history.iterator();
    }


    @Override
    public final S state() {
        // Reads the field directly instead of queuing, so it reflects only tasks that have already
        // run.
        return currentState;
    }


    //
    // This is a little counter intuitive.  Since this may be called with with two different threads one for the
    // timeout case or a (probably) random thread for public handleEvent,
    // it will block any other entities from acting on it in nondeterministic ways (SHOULD).  It
    // handles the event and is finished.
    //
    private Future<Boolean> doHandleEvent(final Event event) {
        // The Future completes with true only when a transition fired. Each check below rejects
        // the event before any state is touched.
        return this.executor.submit(new Callable<Boolean>() {
            @Override
            public Boolean call() {

                if (shutdown) {
                    return false;
                }

                if (currentState != null) {
                    // Names the worker thread after the current state, which shows up in thread
                    // dumps.
                    Thread.currentThread().setName(currentState.toString());
                }

                if (paused) {
                    return false;
                }

                // Start is ignored once a state exists, so calling start() again has no effect on
                // a running machine.
                if (event instanceof StateMachine.StateMachineStart && currentState != null) {
                    return false;
                }

                // Only handle timeout events with data equal to the current state
                if (event instanceof StateMachine.Timeout && currentState != null) {
                    // Drops a Timeout from a timer that was armed for an earlier state.
                    if (!event.data().equals(currentState)) {
                        return false;
                    }
                }

                ArrayList<AbstractTransition<S>> transitionList = eventTransitions.get(event.name());

                if (transitionList == null || transitionList.size() == 0) {
                    // A name with any transitions takes precedence, even if none of them match;
                    // the class lookup is used only when the name has none.
                    transitionList = eventClassTransitions.get(event.getClass());
                }

                boolean handled = false;

                if (transitionList != null) {
                    // Before the first transition currentState is null, and fromPredicate must
                    // accept that. The first transition that passes both predicates and switches
                    // successfully wins; failing ones fall through to the next.
                    for (AbstractTransition<S> transition : transitionList) {
                        if (transition.fromPredicate().apply(currentState)) {
                            if (transition.predicate().apply(event)) {
                                if (switchState(transition, transition.to(), event)) {
                                    handled = true;
                                    break;
                                }
                            }
                        }
                    }
                }

                // Before the first successful transition currentStateObject can be null, and
                // unmatched events are then dropped silently.
                if (!handled && currentStateObject != null) {
                    handleUnhandledEvent(currentStateObject, event);
                }

                return handled;
            }
        });
    }

    protected abstract void handleUnhandledEvent(StateObject<S> currentStateObject, Event event);

    protected abstract boolean
    performTransition(StateTransition<StateObject> transition, Performer performer);

    protected abstract void notifyListeners(S fromState, S toState, Event event);

    /**
     * Looks up the public handleEvent overload whose parameter is exactly the event's runtime
     * class; for example, handleEvent(Timeout) receives Timeout events. If there is no such
     * overload, getMethod throws and the generic handleEvent is used. Exceptions from the chosen
     * overload are printed, not rethrown.
     */
    protected void dispatchEvent(StateObject<S> currentStateObject, Event event) {
        Method method;

        try {
            method = currentStateObject.getClass().getMethod("handleEvent",
                                                             event.getClass());
        } catch (NoSuchMethodException e) {
            currentStateObject.handleEvent(event);
            return;
        }

        if (method != null) {
            try {
                method.invoke(currentStateObject, event);
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (InvocationTargetException e) {
                e.printStackTrace();
            }
        } else {
            currentStateObject.handleEvent(event);
        }

    }

    @Override
    public void handleEvent(Event event) {

        // Returns before the event is handled and discards the result.
        doHandleEvent(event);


    }


    /**
     * Blocks until the event task has run. An interrupt ends the wait and restores the interrupt
     * flag; failures inside the task are logged.
     */
    void handleEventSynchronously(Event event) {
        final Future<Boolean> future = doHandleEvent(event);

        try {
            future.get();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } catch (ExecutionException e) {
            AutomaticLogManager.logWithException(4, "StateMachineBase", e);
        }
    }


    // Seek out and return a state object for a given state name
    StateObject<S> stateObjectForName(S name) {
        // Registered objects win over instances made by the parser, and among registered objects
        // sharing a name the last one iterated wins. Whichever object is returned gets this
        // machine set as its owner.
        StateObject<S> result = null;
        for (StateObject<S> stateObject : this.states) {
            if (stateObject.name().equals(name)) {
                result = stateObject;
            }
        }
        if (result == null) {
            result = definitionParser.instanceForState(name);
        }

        if (result != null) {
            result.setMachine(this);
        }

        return result;
    }

    private boolean switchState(AbstractTransition<S> transition,
                                S newStateName,
                                Event event) {

        StateObject<S> newObject = null;

        // PREVIOUS is matched by reference and resolved to the most recent history entry; with
        // empty history the target stays PREVIOUS.
        if (newStateName == StateMachine.PREVIOUS && !history.isEmpty()) {
            newStateName = history.peek();
        }

        // Trim history
        while (history.size() > historySize()) {
            history.removeLast();
        }

        try {

            if (transition != null) {

                // First make sure we start out with a non-null object unless it's the first transition.
                if (currentStateObject == null && currentState != null) {
                    // Ensures the from side of PerformTransition is an object whenever a state
                    // name is known. A placeholder is used when no object is registered or
                    // definable.
                    currentStateObject = stateObjectForName(currentState);
                    if (currentStateObject == null) {
                        currentStateObject = new TransitionState(currentState);
                    }
                }

                transition.setFromState(currentState);
                transition.setEvent(event);

                //
                // If the transition is  back to the beginning state (identity transition) we sometimes
                // want to maintain the state of that object and sometimes refresh that object.  The StateMachineDefinition
                // defines this behavior.
                //
                boolean isRestartingTimer = false;
                // A move to the current state restarts the timer only if the definition's
                // predicate agrees. The object is reused only for reusable states; otherwise a
                // fresh one is looked up.
                if ((currentStateObject != null && newStateName.equals(currentState))) {
                    isRestartingTimer = true;
                    if (definitionParser.isReuseableState(newStateName)) {
                        // reuse the same state
                        newObject = currentStateObject;
                    }
                }

                if (newObject == null) {
                    newObject = stateObjectForName(newStateName);
                }

                if (newObject == null) {
                    newObject = new TransitionState(newStateName);
                }

                PerformTransition performTransition =
                    new PerformTransition(currentStateObject, newObject, event);

                // The subclass decides whether the move happens. On false, the current state and
                // object stay unchanged and nothing is pushed.
                boolean result =
                    performTransition(performTransition, transition.performer());

                if (!result) {
                    return result;
                }

                // Nothing is pushed when leaving the initial null state.
                if (currentState != null) {
                    history.push(currentState);
                }

                currentState = newStateName;
                currentStateObject = newObject;

                // After a push, peek yields the state just left.
                notifyListeners(history.peek(), newStateName, event);

                //
                // Use the default predicate unless there's a specific one defined
                //
                Predicate restartTimePredicate = truePredicateInstance;

                if (isRestartingTimer) {
                    // Identity transition: the definition decides whether the timer restarts
                    restartTimePredicate = definitionParser.restartTimerPredicate(currentStateObject);
                }

                if (restartTimePredicate.apply(event)) {

                    // The old state's timer is cancelled even when the new state has no timeout.
                    notifyCancelTimer();

                    // You can override timeout in your new state either with a value in the machine or in the annotation.
                    long timeout = newObject.timeout();
                    // Example: an object that returns 0, whose class is annotated with timeout
                    // 5000, gets a 5000 ms timer. A positive value from the object takes
                    // precedence, and 0 everywhere means no timer.
                    if (timeout == 0 && stateMap.containsKey(newStateName)) {
                        State annotation = stateMap.get(newStateName).getAnnotation(State.class);
                        if (annotation != null) {
                            timeout = annotation.timeout();
                        }
                    }

                    if (newObject != null && timeout > 0) {
                        notifyStartTimeout(timeout);
                    }

                } else {
                    // When the restart predicate rejects the event, the transition stands and the
                    // timer stays as it was; the rejection is logged.
                    String predicateName = "Unknown";
                    if (restartTimePredicate != null) {
                        predicateName = restartTimePredicate.getClass().getSimpleName();
                    }
                    AutomaticLogManager
                        .logWithException(4, "StateMachineBase",
                                          new PredicateFailureException("Failed to apply predicate: " + predicateName));
                }

                return result;
            }
        } catch (Exception e) {
            AutomaticLogManager.logWithException(4, "StateMachineBase", e);
        }

        return false;

    }

    /**
     * Records the start and length used by timeRemainingInCurrentState, then arms either the
     * external listeners or the internal scheduler.
     */
    void notifyStartTimeout(long timeout) {
        timeoutStartTime = System.currentTimeMillis();
        currentStateTimeout = timeout;
        if (useExternalTimeouts == true) {
            for (TimerListener l : timerListeners) {
                l.startTimer(timeout);
            }
        } else {
            startTimeout(timeout);
        }
    }

    void notifyCancelTimer() {
        // Zeroing both makes timeRemainingInCurrentState report Long.MAX_VALUE. cancel(true) may
        // interrupt a timeout task that is already running.
        timeoutStartTime = 0l;
        currentStateTimeout = 0l;
        if (useExternalTimeouts == true) {
            for (TimerListener l : timerListeners) {
                l.cancelTimer();
            }
        } else if (stateTimer != null) {
            stateTimer.cancel(true);
        }
    }

    // Schedules a Timeout event for the current state after the given number of milliseconds
    public void startTimeout(long length) {

        // Captured now so the fired Timeout carries the state it was armed for, which lets
        // doHandleEvent ignore it after a state change.
        final S timerState = currentState;

        stateTimer =
            scheduler.schedule(new Callable<S>() {
                @Override
                public S call() throws Exception {
                    // Goes through the executor like any other event, rather than changing state
                    // on the scheduler thread.
                    handleEvent(new StateMachine.Timeout(timerState));
                    return timerState;
                }
            }, length, TimeUnit.MILLISECONDS);


    }

    public void addTimeoutListener(TimerListener t) {
        // Runs on the caller's thread and is not queued.
        timerListeners.add(t);
    }

    public void removeTimeoutListener(TimerListener t) {
        timerListeners.remove(t);
    }

    public void onTimeout(String name) {
        // The Timeout carries the name, and doHandleEvent compares it to the current state with
        // equals.
        handleEvent(new StateMachine.Timeout(name));
    }

    @Override
    public void dump() {
    }


    /**
     * @return Maximum history size.
     */
    private int historySize() {
        return 10;
    }

    public boolean isPaused() {
        return paused;
    }

    /*
        Returns Long.MAX_VALUE if no timeout has been set.
    */
    @Override
    public long timeRemainingInCurrentState(TimeUnit unit) {
        // Example: a 10000 ms timeout started 4000 ms ago gives 6000 ms, or 6 when unit is
        // SECONDS. The value turns negative once the deadline passes while the timeout is still
        // recorded.
        long remaining = Long.MAX_VALUE;

        if (currentStateTimeout > 0) {
            remaining =
                unit.convert(
                            currentStateTimeout - (System.currentTimeMillis() - timeoutStartTime),
                            TimeUnit.MILLISECONDS
                );

        }

        return remaining;
    }


    void logDefinitionParserException(Exception ex) {
        AutomaticLogManager.logWithException(4, "StateMachineBase", ex);
    }

    /**
     * Holds one move for performTransition; from can be null when no object exists for the state
     * being left.
     */
    private class PerformTransition implements StateTransition<StateObject> {
        private StateObject from;
        private StateObject to;
        private Event event;

        PerformTransition(StateObject from, StateObject to, Event event) {
            this.from = from;
            this.to = to;
            this.event = event;
        }

        @Override
        public StateObject from() {
            return this.from;
        }

        @Override
        public StateObject to() {
            return this.to;
        }

        @Override
        public Event<?> event() {
            return this.event;
        }
    }

    /**
     * Placeholder for a state name with no registered or definable object. Its callbacks do
     * nothing, so entering it only changes the name.
     */
    private class TransitionState extends AbstractState<S> {

        private S state;

        public TransitionState(S name) {
            super(name);
            state = name;
        }

        @Override
        public void onEnter(Event<?> event) {
        }

        @Override
        public void handleEvent(Event event) {
        }

        @Override
        public void onExit(Event<?> currentEvent, StateObject<S> nextState) {
        }
    }


    /**
     * Only the event executor uses these threads; the timeout scheduler keeps its default thread
     * factory.
     */
    private static class HighPriorityThreadFactory implements ThreadFactory {
        @Override
        public Thread newThread(Runnable runnable) {
            Thread t = new Thread(runnable);
            t.setPriority(Thread.MAX_PRIORITY);
            return t;
        }
    }

}
