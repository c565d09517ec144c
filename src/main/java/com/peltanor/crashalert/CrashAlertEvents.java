/*
 * Defines the events that drive the crash alert state machine. Each event is a named vehicle event
 * whose payload is a Long timestamp. The state machine definition selects transitions by event
 * class, so each subclass here exists to be matched on type. The name string passed up is only a
 * label carried with the event.
 */
package com.peltanor.crashalert;

import com.peltanor.hardware.HardwareEvents;

public class CrashAlertEvents
{
  /**
   * Signals that no usable location was obtained; from checking_location_trace it moves the
   * machine to aborted.
   */
  public static class AbortedDueToLackOfLocation
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public AbortedDueToLackOfLocation(Long timestamp)
    {
      super("ABORTED_DUE_TO_LACK_OF_LOCATION", timestamp);
    }
  }
  
  /**
   * Declared on the definition class itself, it returns the machine to initialized.
   */
  public static class AbortedDueToTechnicalDifficultiesEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public AbortedDueToTechnicalDifficultiesEvent(Long timestamp)
    {
      super("ABORTED_DUE_TO_TECHNICAL_DIFFICULTIES", timestamp);
    }
  }
  
  /**
   * Its timestamp is what CrashAlertPredicates compares with the current clock to decide whether
   * the location counts as recent.
   */
  public static class AccurateAndRecentLocationFoundEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public AccurateAndRecentLocationFoundEvent(Long timestamp)
    {
      super("ACCURATE_AND_RECENT_LOCATION_FOUND", timestamp);
    }
  }
  
  public static class CancellationFailureDismissedEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public CancellationFailureDismissedEvent(Long timestamp)
    {
      super("CANCELLATION_FAILURE_DISMISSED", timestamp);
    }
  }
  
  public static class CancellationPeriodExpiredEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public CancellationPeriodExpiredEvent(Long timestamp)
    {
      super("CANCELLATION_PERIOD_EXPIRED", timestamp);
    }
  }
  
  public static class CancellationRequestFailedEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public CancellationRequestFailedEvent(Long timestamp)
    {
      super("CANCELLATION_REQUEST_FAILED", timestamp);
    }
  }
  
  public static class CancellationRequestSucceededEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public CancellationRequestSucceededEvent(Long timestamp)
    {
      super("CANCELLATION_REQUEST_SUCCEEDED", timestamp);
    }
  }
  
  public static class CrashDetectedEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public CrashDetectedEvent(Long timestamp)
    {
      super("CRASH_DETECTED", timestamp);
    }
  }
  
  public static class IncidentCreationRequestFailedEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public IncidentCreationRequestFailedEvent(Long timestamp)
    {
      super("INCIDENT_CREATION_REQUEST_FAILED_EVENT", timestamp);
    }
  }
  
  public static class IncidentCreationRequestSucceededEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public IncidentCreationRequestSucceededEvent(Long timestamp)
    {
      super("INCIDENT_CREATION_REQUEST_SUCCEEDED_EVENT", timestamp);
    }
  }
  
  /**
   * Common base for every event above: it forwards the name and payload unchanged to VehicleEvent,
   * and each subclass fixes T to Long.
   */
  public static class StateMachineEvent<T>
    extends HardwareEvents.VehicleEvent<T>
  {
    public StateMachineEvent(String name, T data)
    {
      super(name, data);
    }
  }
  
  /**
   * Accepted from determining_location, ideal_location_found and cancellation_failed, each time
   * moving to user_cancelled.
   */
  public static class UserDidCancelEvent
    extends CrashAlertEvents.StateMachineEvent<Long>
  {
    public UserDidCancelEvent(Long timestamp)
    {
      super("USER_DID_CANCEL", timestamp);
    }
  }
}
