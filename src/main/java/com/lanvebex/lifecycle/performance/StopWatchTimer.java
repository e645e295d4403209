/*
 * Measures wall-clock milliseconds between Start and Stop and formats a duration as hours, minutes
 * and seconds.
 */
package com.lanvebex.lifecycle.performance;

import java.util.concurrent.TimeUnit;

public class StopWatchTimer
{
	/**
	 * Stays zero until Stop is called; each Stop overwrites it with the time since the latest
	 * Start.
	 */
	public long elapsed;
	private long _startTime;

	public void Start()
	{
		_startTime = System.currentTimeMillis();
	}

	public void Stop()
	{
		elapsed = System.currentTimeMillis() - _startTime;
	}

	public String Format()
	{
		return Format(elapsed);
	}

	// HH:MM:SS format duration
	public String Format(long millis)
	{
		// Example: 3725000 ms gives 01:02:05; hours are not capped at 24, and leftover
		// milliseconds are dropped.
		return String.format("%02d:%02d:%02d", 
				TimeUnit.MILLISECONDS.toHours(millis),
				TimeUnit.MILLISECONDS.toMinutes(millis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(millis)), 
				TimeUnit.MILLISECONDS.toSeconds(millis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(millis)));
	}
}
