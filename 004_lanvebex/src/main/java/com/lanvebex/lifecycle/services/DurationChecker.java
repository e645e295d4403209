/*
 * Measures the time elapsed since _start, which is set at construction or by setStart. Two checks
 * compare that time with a limit in seconds: one limit comes from NotificationServices for the
 * context, the other from a "notificationTimeout" field in a client JSON payload. Both checks
 * require the elapsed time to be strictly greater than the limit.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Logger;

import java.io.StringReader;
import java.time.Duration;
import java.time.Instant;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;
import javax.json.stream.JsonParsingException;

import matrix.db.Context;

public class DurationChecker
{
	public Instant _start;
	
	Logger _log = new Logger();
	public DurationChecker()
	{
		_start = Instant.now();
	}
	
	public void setStart(Instant start)
	{
		_start = start;
	}
	
	public Duration getCurrentDuration()
	{
		Instant current = Instant.now();
		return Duration.between(_start, current);
	}
	
	public boolean hasSurpassedTimeForNotification(Context context)
	{	 
		Duration currentDuration = getCurrentDuration();
		_log.Log("Duration check, elapsed:%s", currentDuration);
		// For example, with a limit of 30 seconds, 31 seconds elapsed returns true, while exactly
		// 30 seconds returns false.
		return (currentDuration.compareTo(Duration.ofSeconds(NotificationServices.getDurationBeforeNotification(context)))  > 0);
	}
	
	public boolean hasSurpassedTimeForClientNotificationTimout(String jsonValue)
	{	
		// A null or blank payload, or one that is not valid JSON, gives false. A valid payload
		// without the "notificationTimeout" key also gives false.
		if (jsonValue != null && !jsonValue.trim().isEmpty())
		{
			boolean isTimedOut = false;
			// The elapsed time is taken before parsing, so the time spent parsing is not counted.
			Duration currentDuration = getCurrentDuration();
			
			JsonObject jsonObject = null;
			try
			{
				StringReader stringReader = new StringReader(jsonValue);
				JsonReader jsonReader = Json.createReader(stringReader);
				jsonObject = jsonReader.readObject();
			}
			catch (JsonParsingException ex)
			{
				_log.Log("Duration check, payload is invalid json.");
				return isTimedOut;
			}
			
			if (jsonObject != null && jsonObject.containsKey("notificationTimeout"))
			{
				int notificationTimeOutfromclient = jsonObject.getInt("notificationTimeout");
				_log.Log("Duration check, client notification timeout:%s seconds.", notificationTimeOutfromclient);
				isTimedOut = (currentDuration.compareTo(Duration.ofSeconds(notificationTimeOutfromclient)) > 0);
			}
			return isTimedOut;
		}
		else
			return false;
		
	}

}
