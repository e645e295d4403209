/*
 * Measures wall-clock milliseconds between Start and Stop and formats a duration as hours, minutes
 * and seconds.
 */
package com.lanvebex.lifecycle.utils;

import java.util.concurrent.TimeUnit;

public class StopWatch {
    public long elapsed;
    private long _startTime;

    public void Start() {
        _startTime = System.currentTimeMillis();
    }

    public void Stop() {
        elapsed = System.currentTimeMillis() - _startTime;
    }

    public String Format() {
        return Format(this.elapsed);
    }

    /**
     * Hours are not wrapped and leftover milliseconds are dropped; 3,725,000 ms gives "01:02:05".
     */
    public String Format(long l) {
        return String.format("%02d:%02d:%02d",
                TimeUnit.MILLISECONDS.toHours(l),
                TimeUnit.MILLISECONDS.toMinutes(l) % TimeUnit.HOURS.toMinutes(1),
                TimeUnit.MILLISECONDS.toSeconds(l) % TimeUnit.MINUTES.toSeconds(1)
        );
    }
}
