/*
 * Holds an event's title, optional detail and timestamp. getDetail gives an empty string where
 * hasDetail is false.
 */
package com.peltanor.ui.debug;

public class LogEventEntry
{
	private String title;
	private String detail;
	private Long timestamp;

	public String getTitle()
	{
		return title;
	}

	public Long getTimestamp()
	{
		return timestamp;
	}

	public String getDetail()
	{
		return detail == null ? "" : detail;
	}

	public boolean hasDetail()
	{
		return detail != null;
	}
}
