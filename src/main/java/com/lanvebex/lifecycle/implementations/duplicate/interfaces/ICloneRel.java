package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

/**
 * Relationship counterpart of ICloneBO; getObject likewise returns an untyped Object.
 */
public interface ICloneRel 
{
    Object getObject(); // returns the matrix representation of relationship object
    
    String getID(); // returns the relationship id of the source BO relationship
}
