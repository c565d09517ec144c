/*
 * Combines a listenable future result with event subscription for the same data type.
 */
package com.peltanor.hardware;

import com.peltanor.platform.Event;
import com.peltanor.util.EventfulObject;
import com.peltanor.util.ListenableFuture;

public interface FutureResponse<D> extends EventfulObject<D, Event<D>>, ListenableFuture<D>{
}
