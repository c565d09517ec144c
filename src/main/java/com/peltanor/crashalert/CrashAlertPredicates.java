/*
 * Guards that split AccurateAndRecentLocationFoundEvent by the age of its timestamp. Younger than
 * 45000 ms counts as recent; 45000 ms or older, or a null timestamp, does not.
 */
package com.peltanor.crashalert;

import com.peltanor.platform.Event;
import com.zaldetia.states.Predicate;

public class CrashAlertPredicates
{
  public static class LocationNotRecentPredicate
    implements Predicate<Event<?>>
  {
    @Override
    public boolean apply(Event<?> event)
    {
      // For an event stamped 50000 ms ago this returns true, and for one stamped 30000 ms ago it
      // returns false; any other event type returns true.
      return (!(event instanceof CrashAlertEvents.AccurateAndRecentLocationFoundEvent)) || (event.data() == null) || (System.currentTimeMillis() - ((CrashAlertEvents.AccurateAndRecentLocationFoundEvent)event).data().longValue() >= 45000L);
    }
  }
  
  public static class LocationRecentPredicate
    implements Predicate<Event<?>>
  {
    @Override
    public boolean apply(Event<?> event)
    {
      return (event instanceof CrashAlertEvents.AccurateAndRecentLocationFoundEvent) && (event.data() != null) && (System.currentTimeMillis() - ((CrashAlertEvents.AccurateAndRecentLocationFoundEvent)event).data().longValue() < 45000L);
    }
  }
}
