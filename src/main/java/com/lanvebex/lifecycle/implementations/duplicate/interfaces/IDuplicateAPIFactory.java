package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Factory whose single method supplies an IBasicDuplicate implementation.
 */
public interface IDuplicateAPIFactory 
{
    IBasicDuplicate createNLVBasic();
}
