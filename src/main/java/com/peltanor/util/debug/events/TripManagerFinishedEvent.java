/*
 * Wraps an Integer status in BaseEvent, passing the fixed key trip_manager_finished to its
 * constructor.
 */
package com.peltanor.util.debug.events;

import com.peltanor.platform.BaseEvent;

public class TripManagerFinishedEvent extends BaseEvent<Integer> {
  public TripManagerFinishedEvent(Integer someStatus) {
      super("trip_manager_finished", someStatus);
  }
}
