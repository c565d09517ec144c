/*
 * Base for providers: postEvent moves delivery to the main thread. There, each event is posted on
 * the shared EventBus first and is then passed to every listener in the listeners set.
 */
package com.peltanor.provider;

import android.os.Handler;
import android.os.Looper;

import com.peltanor.eventbus.EventBus;
import com.peltanor.platform.Event;
import com.peltanor.platform.EventListener;

import java.util.HashSet;

abstract public class AbstractProvider
{
	protected boolean enabled;
	protected HashSet<EventListener<?>> listeners = new HashSet<EventListener<?>>();
	
	protected void postEvent( final Event<?> event )
	{
		// Posting to a Handler on the main looper makes bus and listener delivery run on the UI
		// thread, whichever thread called postEvent. The HashSet gives no fixed listener order.
		new Handler(Looper.getMainLooper()).post(new Runnable()
		{
			public void run()
			{
				EventBus.getSharedBus().post( event );
				for( EventListener listener : listeners )
					listener.handleEvent( event );
			}
		});
	}
}
