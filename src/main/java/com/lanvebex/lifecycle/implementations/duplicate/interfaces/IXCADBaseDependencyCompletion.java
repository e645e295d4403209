package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.implementations.duplicate.CloneData;
import com.lanvebex.lifecycle.services.IContext;

/**
 * Single completion step over CloneData within an IContext, with a flag that is set for basic
 * duplicate runs.
 */
public interface IXCADBaseDependencyCompletion {
    void complete(IContext context, CloneData cloneData, boolean isBasicDuplicate) throws Exception;
}
