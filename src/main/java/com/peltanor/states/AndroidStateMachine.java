/*
 * Adapts the generic state machine to Android. It subscribes to the shared event bus and moves
 * transitions, listener callbacks and unhandled events onto the main looper. BaseEvent instances
 * passed to handleEvent are reposted on the shared bus and come back through handleEventFromBus
 * into the base handling; other events go straight to the base. A transition waits on a future
 * until the main thread has run the performer and the exit and enter hooks. With external
 * timeouts, state timers become RTC_WAKEUP alarms that broadcast the current state name to
 * ServiceWakeupReceiver.
 */
package com.peltanor.states;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import com.peltanor.AutomaticApplication;
import com.peltanor.eventbus.EventBus;
import com.peltanor.hardware.HardwareEvents;
import com.peltanor.platform.BaseEvent;
import com.peltanor.platform.Event;
import com.peltanor.service.ServiceWakeupReceiver;
import com.peltanor.util.ALog;
import com.peltanor.util.SettableFuture;
import com.crashlytics.android.Crashlytics;
import com.zaldetia.states.StateMachine;
import com.zaldetia.states.StateMachineBase;
import com.zaldetia.states.StateObject;
import com.zaldetia.states.transition.Performer;
import com.zaldetia.states.transition.StateTransition;
import com.squareup.otto.Bus;
import com.squareup.otto.Subscribe;

public class AndroidStateMachine<S> extends StateMachineBase<S> implements StateMachineBase.TimerListener
{	
	/**
	 * Posted on the shared bus after each state change, carrying the new state under the name
	 * _state_machine.changed.
	 */
	public static class StateChangedEvent<T> extends BaseEvent<T>
	{
		public StateChangedEvent(T state)
		{
			super("_state_machine.changed", state);
		}
	}
	
	private AlarmManager					alarmManager;
	private PendingIntent					timeoutPendingIntent;
	private Intent							timeoutIntent;
	private Bus								machineBus	= EventBus.createBus();
	
	/**
	 * Registering on the shared bus here lets handleEventFromBus receive events from construction
	 * on.
	 */
	public AndroidStateMachine()
	{
		super();
		
		EventBus.getSharedBus().register(this);
	}
	
	public AndroidStateMachine(boolean useExternalTimeouts)
	{
		super(useExternalTimeouts);
		
		EventBus.getSharedBus().register(this);
		
		if (useExternalTimeouts)
		{
			timeoutIntent = new Intent(AutomaticApplication.getAppContext(), ServiceWakeupReceiver.class);
			timeoutIntent.putExtra("com.peltanor.service.EVENT_TIMEOUT", true);
			// The initial intent names sleep as the state to report; startTimer rebuilds it with
			// the live state.
			timeoutIntent.putExtra("com.peltanor.service.STATE_ON_TIMEOUT", "sleep");
			timeoutPendingIntent = PendingIntent.getBroadcast(AutomaticApplication.getAppContext(), 23, timeoutIntent,
					PendingIntent.FLAG_CANCEL_CURRENT);
			alarmManager = (AlarmManager) AutomaticApplication.getAppContext().getSystemService(Context.ALARM_SERVICE);
			
			// Passes this machine as its own timer listener, so timers go through the startTimer
			// and cancelTimer overrides below.
			addTimeoutListener(this);
		}
	}

	/**
	 * Receives every BaseEvent on the shared bus, including ones this machine reposted, and calls
	 * the base handler directly rather than the override below, which would repost them again.
	 */
	@Subscribe	
	public void handleEventFromBus(BaseEvent e)
	{
		if (e instanceof HardwareEvents.DeviceIgnitionOnEvent)
			ALog.logVerbose("Machine", e.toString());
		
		super.handleEvent(e);
	}
	
	@Override
	public void handleEvent(final Event e)
	{
		if (e != null)
		{
			ALog.logVerbose("AndroidStateMachine", "Handling event: " + e.toString());
		}
		// BaseEvents are sent around through the shared bus on the main thread, so other
		// subscribers see them and this machine handles them via handleEventFromBus.
		if (e instanceof BaseEvent)
		{
			Handler h = new Handler(Looper.getMainLooper());
			h.post(new Runnable()
			{
				@Override
				public void run()
				{
					EventBus.getSharedBus().post(e);
				}
			});
		}
		else
		{
			super.handleEvent(e);
		}
	}
	
	@Override
	protected boolean performTransition(final StateTransition<StateObject> transition, final Performer performer)
	{
		// The future is also completed in finally when the performer throws, so the waiting caller
		// gets false instead of waiting forever.
		final SettableFuture<Boolean> future = new SettableFuture<>();
		
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					boolean b = performer.perform(transition);
					// Exit and enter hooks run only after the performer accepts the transition;
					// exit is skipped when there is no from state.
					if (b)
					{
						if (transition.from() != null)
							((StateObject) transition.from()).onExit(transition.event(), ((StateObject) transition.to()));
						((StateObject) transition.to()).onEnter(transition.event());
					}
					future.setResult(b);
				}
				catch (Exception e)
				{
					Crashlytics.logException(e);
				}
				finally
				{
					if (!future.isDone())
					{
						future.setResult(false);
					}
				}
			}
		});
		
		return future.get();
	}
	
	@Override
	protected void notifyListeners(final S from, final S to, final Event e)
	{
		Handler handler = new Handler(Looper.getMainLooper());
		// Taken here, on the machine's thread, where addListener/removeListener change the list.
		final Object[] current = listeners.toArray();
		// Listeners are called before the StateChangedEvent is posted, and both happen on the main
		// thread.
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				for (Object l : current)
				{
					((StateMachine.StateMachineListener) l).stateChanged(from, to, e);
				}
				EventBus.getSharedBus().post(new StateChangedEvent<S>(to));
			}
		});
	}
	
	@TargetApi(19)
	@Override
	public void startTimer(long timeout)
	{
		// The cast requires the state type to be String here, or the call throws
		// ClassCastException.
		String state = (String) state();
		// Wall-clock trigger time: a 60000 ms timeout started at time T fires at T + 60000, and
		// RTC_WAKEUP wakes the device for it.
		long triggerTime = System.currentTimeMillis() + timeout;
		if (useExternalTimeouts)
		{
			timeoutIntent = new Intent(AutomaticApplication.getAppContext(), ServiceWakeupReceiver.class);
			timeoutIntent.putExtra("com.peltanor.service.EVENT_TIMEOUT", true);
			timeoutIntent.putExtra("com.peltanor.service.STATE_ON_TIMEOUT", state);
			timeoutIntent.setAction("com.peltanor.data.EVENT_TIMEOUT" + System.currentTimeMillis()); // make the calling intent unique by action
			timeoutPendingIntent = PendingIntent.getBroadcast(AutomaticApplication.getAppContext(), 23, timeoutIntent, PendingIntent.FLAG_CANCEL_CURRENT);
			
			// On KitKat and later, plain set may be deferred and batched, so setExact is used to
			// keep the timeout on time.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
			{
				alarmManager.setExact(AlarmManager.RTC_WAKEUP, triggerTime, timeoutPendingIntent);
			}
			else
			{
				alarmManager.set(AlarmManager.RTC_WAKEUP, triggerTime, timeoutPendingIntent);
			}
		}
		else
		{
			// Without external timeouts, the base class runs the timer itself.
			super.startTimeout(timeout);
		}
	}
	
	@Override
	public void cancelTimer()
	{
		alarmManager.cancel(timeoutPendingIntent);		
	}

	@Override
	protected void handleUnhandledEvent(final StateObject<S> state, final Event event)
	{
		// Unhandled events are dispatched later on the main thread, not inline on the caller's
		// thread.
		Handler handler = new Handler(Looper.getMainLooper());
		handler.post(new Runnable()
		{
			@Override
			public void run()
			{
				dispatchEvent(state, event);
			}
		});
	}
}
