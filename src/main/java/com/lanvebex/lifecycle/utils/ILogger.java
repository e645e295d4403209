/*
 * Logging contract for plain or formatted messages, exceptions and an object dump by id.
 */
package com.lanvebex.lifecycle.utils;

import matrix.db.Context;

public interface ILogger {
	void Log(String s);
	void Log(String s, Object... args);
	void Log(String s, String... args);
	void catching(Exception e);
	void LogObject(Context ctx, String msg, String id);
}
