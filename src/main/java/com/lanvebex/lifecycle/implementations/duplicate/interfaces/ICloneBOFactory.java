package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicationObject;
import com.lanvebex.lifecycle.utils.EnoviaID;

/**
 * Builds ICloneBO instances either from a DuplicationObject plus a target type, or from an id with
 * an explicit type and policy.
 */
public interface ICloneBOFactory 
{
    ICloneBO Create(DuplicationObject clone, String targetType) throws Exception;    
    ICloneBO Create(EnoviaID enoviaId, String type, String policy)  throws Exception ;
}
