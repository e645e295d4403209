package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import java.util.List;

/**
 * This interface defines a basic duplicate - i.e. duplicated objects have no relationship
 */
public interface IBasicDuplicate 
{
    /**
     * 
     * This method clones the list of objects and returns the list of results. The policy
     * parameter defines the policy which target objects will follow. 
     *   
     * @param objectsToDuplicate input objects for duplicate
     * @param targetPolicy target objects will follow this policy; null or empty policy should keep the same policy as the policy of the input object
     * @return duplicate results
     * @throws Exception
     */
    List<ICloneResult> clone(List<IObject> objectsToDuplicate, String targetPolicy) throws Exception;
    
}
