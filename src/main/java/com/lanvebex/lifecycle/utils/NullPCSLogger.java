/*
 * Implements IPCSLogger with every method empty, so timing calls made through it neither measure
 * nor log anything.
 */
package com.lanvebex.lifecycle.utils;

public class NullPCSLogger implements IPCSLogger
{
    @Override
    public void Start(String name)
    {
    }

    @Override
    public void StartSub(String name)
    {
    }

    @Override
    public void StopSub(String name)
    {
    }

    @Override
    public void Stop()
    {
    }

    @Override
    public void AccumulateSub(String name)
    {
    }

    @Override
    public void StopLogLargerThan(int second)
    {
    }
}
