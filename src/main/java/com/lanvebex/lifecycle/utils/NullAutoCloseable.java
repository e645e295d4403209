/*
 * An AutoCloseable whose close does nothing, usable in try-with-resources where nothing needs
 * releasing.
 */
package com.lanvebex.lifecycle.utils;

public class NullAutoCloseable implements AutoCloseable
{
    public NullAutoCloseable()
    {

    }

    @Override
    public void close() throws Exception
    {
    }
}
