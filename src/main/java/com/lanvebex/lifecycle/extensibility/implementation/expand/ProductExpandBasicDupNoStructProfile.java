package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;

import java.util.Arrays;

/**
 * This objects defines how a Product Object is expanded
 * This particular class is setup for basic accessing of the product isOnceInstantiateable attribute
 *  and contains no structure at all
 */
public class ProductExpandBasicDupNoStructProfile implements IProductExpandProfile {
    @Override
    public ExpandOptions getExpandOptions() {return getExpandOptions(OperationType.Duplicate);}

    @Override
    public ExpandOptions getExpandOptions(OperationType operationType) {
        ExpandOptions options = new ExpandOptions();
        // Always a single level, whatever the operation type.
        options.level = 1;
        options.busTypes = Arrays.asList("VPMRepReference");
        options.relTypes = Arrays.asList("VPMRepInstance");
        options.busAttributes.add("PLMCoreRepReference.V_isOnceInstantiable");

        // Keeps every relation. Keeps an object when the flag is absent (null) or "TRUE", and
        // drops it for any other value.
        options.filterPredicate = (object) -> {
            if (object.getType() == ExpandNodeType.Relation)
                return true;
            else {
                String isOnceInstantiable = object.getAttributeValue("attribute[PLMCoreRepReference.V_isOnceInstantiable]");
                return (isOnceInstantiable == null ||  isOnceInstantiable.equals("TRUE"));
            }
        };
        return options;
    }
}
