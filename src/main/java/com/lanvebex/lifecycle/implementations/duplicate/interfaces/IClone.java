package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import java.util.Collection;
import java.util.List;

/**
 * clone takes an unordered Collection but returns a List of results.
 */
public interface IClone 
{
    /**
     * Execute clone on the list of objects {@code objectsToDuplicate}. Return the duplicate result instances
     * @param objectsToDuplicate
     * @return
     * @throws Exception
     */
    List<ICloneResult> clone(Collection<ICloneBO> objectsToDuplicate) throws Exception;

    /**
     * Determine if the duplicate should build kept configuration surrogate structures 
     * @param keepConfig
     * @throws Exception
     */
    void setKeepConfig(boolean keepConfig) throws Exception;
}
