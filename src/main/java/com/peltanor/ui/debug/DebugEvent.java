/*
 * Wraps one text string so it can be posted as an event.
 */
package com.peltanor.ui.debug;

public class DebugEvent
{
	public String text;

	public DebugEvent(String text)
	{
		this.text = text;
	}
}
