package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicationRelation;

/**
 * Wraps a DuplicationRelation as an ICloneRel through a single Create method.
 */
public interface ICloneRelFactory 
{
    ICloneRel Create(DuplicationRelation clone);
}
