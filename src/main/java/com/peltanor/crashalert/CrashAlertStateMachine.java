/*
 * Declares the crash alert flow as annotated classes for a state machine library, where each
 * nested class names a state and the events that leave it. A crash moves initialized to
 * determining_location. From there a recent location leads to ideal_location_found, a stale one
 * goes straight to creating_incident_on_server, a cancel goes to user_cancelled and a timeout goes
 * to checking_location_trace. From ideal_location_found, expiry of the cancellation period starts
 * incident creation, while a cancel request can succeed or fail. After a dismissed failure the
 * flow returns to determining_location.
 */
package com.peltanor.crashalert;

import com.zaldetia.states.BaseState;
import com.zaldetia.states.StateMachine;
import com.zaldetia.states.StateMachineDefinition;
import com.zaldetia.states.transition.State;
import com.zaldetia.states.transition.Transition;
import com.zaldetia.states.transition.Transitions;

public class CrashAlertStateMachine
{
  /**
   * These transitions are declared on the definition rather than on a state; both the start event
   * and a technical-difficulty abort lead to initialized.
   */
  @Transitions({@Transition(on=StateMachine.StateMachineStart.class, to="initialized"), @Transition(on=CrashAlertEvents.AbortedDueToTechnicalDifficultiesEvent.class, to="initialized")})
  public static class CrashAlertStateMachineDefinition
    implements StateMachineDefinition
  {
    @State("cancellation_succeeded")
    public static class CancellationSucceededState
      extends BaseState<String> {}
    
    @State("contacting_emergency_services")
    public static class ContactingEmergencyServicesState
      extends BaseState<String> {}
    
    @State("checking_location_trace")
    @Transitions({@Transition(on=CrashAlertEvents.AccurateAndRecentLocationFoundEvent.class, to="creating_incident_on_server"), @Transition(on=CrashAlertEvents.AbortedDueToLackOfLocation.class, to="aborted")})
    public static class CheckingLocationTraceState
      extends BaseState<String> {}
    
    // Cancelling again retries the cancel request, while dismissing the failure resumes the alert
    // by going back to determining_location.
    @State("cancellation_failed")
    @Transitions({@Transition(on=CrashAlertEvents.UserDidCancelEvent.class, to="user_cancelled"), @Transition(on=CrashAlertEvents.CancellationFailureDismissedEvent.class, to="determining_location")})
    public static class CancellationFailedState
      extends BaseState<String> {}
    
    @State("user_cancelled")
    @Transitions({@Transition(on=CrashAlertEvents.CancellationRequestSucceededEvent.class, to="cancellation_succeeded"), @Transition(on=CrashAlertEvents.CancellationRequestFailedEvent.class, to="cancellation_failed")})
    public static class UserCancelledState
      extends BaseState<String> {}
    
    @State("creating_incident_on_server")
    @Transitions({@Transition(on=CrashAlertEvents.IncidentCreationRequestSucceededEvent.class, to="contacting_emergency_services"), @Transition(on=CrashAlertEvents.IncidentCreationRequestFailedEvent.class, to="emergency_services_cannot_be_contacted")})
    public static class CreatingIncidentOnServerState
      extends BaseState<String> {}
    
    @State("ideal_location_found")
    @Transitions({@Transition(on=CrashAlertEvents.CancellationPeriodExpiredEvent.class, to="creating_incident_on_server"), @Transition(on=CrashAlertEvents.UserDidCancelEvent.class, to="user_cancelled")})
    public static class IdealLocationFoundState
      extends BaseState<String> {}
    
    // Both location transitions listen for the same event, and their predicates are complementary
    // on the timestamp age, so a given event takes one branch. With no location event before the
    // 60000 timeout, the Timeout event leads to checking_location_trace.
    @State(timeout=60000L, value="determining_location")
    @Transitions({@Transition(on=CrashAlertEvents.AccurateAndRecentLocationFoundEvent.class, predicateClass=CrashAlertPredicates.LocationRecentPredicate.class, to="ideal_location_found"), @Transition(on=CrashAlertEvents.AccurateAndRecentLocationFoundEvent.class, predicateClass=CrashAlertPredicates.LocationNotRecentPredicate.class, to="creating_incident_on_server"), @Transition(on=CrashAlertEvents.UserDidCancelEvent.class, to="user_cancelled"), @Transition(on=StateMachine.Timeout.class, to="checking_location_trace")})
    public static class DeterminingLocationState
      extends BaseState<String> {}
    
    @State("initialized")
    @Transitions({@Transition(on=CrashAlertEvents.CrashDetectedEvent.class, to="determining_location")})
    public static class InitializedState
      extends BaseState<String> {}
  }
}
