/*
 * Declares start, nested sub-section, accumulate and stop calls for section-style logging.
 */
package com.lanvebex.lifecycle.utils;

public interface IPCSLogger {
	void Start(String s);
	void StartSub(String s);
	void StopSub(String s);
	void Stop();
	void StopLogLargerThan( int limit );
	void AccumulateSub(String s);
}
