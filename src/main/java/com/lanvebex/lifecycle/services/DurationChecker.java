/*
 * Measures the time elapsed since a start instant and compares it with two limits. One is a
 * server-side setting read through NotificationServices; the other is a "notificationTimeout"
 * value in seconds carried in a client JSON payload. The start is the construction time unless
 * setStart replaces it, and each check measures against the clock at the moment it runs.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.Logger;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonReader;
import jakarta.json.stream.JsonParsingException;

import java.io.StringReader;
import java.time.Duration;
import java.time.Instant;

import matrix.db.Context;

public class DurationChecker {
  public DurationChecker() {
    _start = Instant.now();
  }

  public void setStart(Instant start) {
    _start = start;
  }

  public Duration getCurrentDuration() {
    var now = Instant.now();
    return Duration.between(_start, now);
  }

  public boolean hasSurpassedTimeForNotification(Context context) {
    var elapsed = getCurrentDuration();
    _log.Log("Duration check, elapsed:%s", elapsed);

    int configuredNotificationDuration = NotificationServices.getDurationBeforeNotification(context);
    var durationBeforeNotification = Duration.ofSeconds(configuredNotificationDuration);

    // The comparison is strict: with a configured 30 seconds, an elapsed 30 s returns false and
    // 30.001 s returns true.
    return elapsed.compareTo(durationBeforeNotification) > 0;
  }

  public boolean hasSurpassedTimeForClientNotificationTimout(String messagePayload) {
    // A blank or missing payload counts as not timed out.
    if (messagePayload == null || messagePayload.trim().isEmpty())
      return false;

    // Elapsed time is taken before parsing, so the time spent parsing is not counted.
    var elapsed = getCurrentDuration();

    JsonObject json = null;
    try {
      JsonReader jsonReader = Json.createReader(new StringReader(messagePayload));
      json = jsonReader.readObject();
    } catch (JsonParsingException jpe) {
      _log.Log("Duration check, payload is invalid json.");
      return false;
    }

    boolean hasSurpassedTimeout = false;
    // Without the key the result stays false; with {"notificationTimeout":10} after 12 s have
    // elapsed it is true.
    if(json != null && json.containsKey("notificationTimeout")) {
      int clientNotificationTimeout = json.getInt("notificationTimeout");
      _log.Log("Duration check, client notification timeout:%s seconds.", clientNotificationTimeout);
      var durationBeforeNotification = Duration.ofSeconds(clientNotificationTimeout);
      hasSurpassedTimeout = elapsed.compareTo(durationBeforeNotification) > 0;
    }

    return hasSurpassedTimeout;
  }

  public Instant _start;

  Logger _log = new Logger();
}
