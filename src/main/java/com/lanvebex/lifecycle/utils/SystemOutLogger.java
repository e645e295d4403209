/*
 * Writes log messages to standard output, formatting them with String.format when arguments are
 * given; catching and LogObject do nothing.
 */
package com.lanvebex.lifecycle.utils;

import matrix.db.Context;

public class SystemOutLogger
        implements ILogger
{
    @Override
    public void Log(String message)
    {
        System.out.println(message);
    }

    @Override
    public void Log(String message, Object... args) {
        Log(String.format(message, args));
    }

    @Override
    public void Log(String message, String... args) {
        // The cast passes the strings as the individual format arguments.
        Log(String.format(message, (Object[])args));
    }

    @Override
    public void catching(Exception e) {

    }

    @Override
    public void LogObject(Context context, String message, String oid) {

    }
}
