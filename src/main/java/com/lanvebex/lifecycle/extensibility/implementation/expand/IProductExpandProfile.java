/*
 * Implementations build native ExpandOptions that set which types are followed and how results are
 * filtered, optionally per operation.
 */
package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;

public interface IProductExpandProfile {
    
    public ExpandOptions getExpandOptions();

    public ExpandOptions getExpandOptions(OperationType operationType);
}
