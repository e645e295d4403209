/*
 * Builds native expand options that follow only XCADBaseDependency relations to
 * XCADNonPSBaseRepReference objects. Among those relations, it keeps only the ones whose CAD link
 * type is designTable. The same options come back for every operation type. A transaction given
 * through setTransaction is assigned to each options object built after that call.
 */
package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.extensibility.ExpandNodeType;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;

import java.util.Arrays;

/**
 * This expand profile follows only the design table dependencies
 * of XCAD representations.
 */
public class DesignTableExpandProfile implements IProductExpandProfile {

    private AutoCloseable transaction = null;

    @Override
    public ExpandOptions getExpandOptions() {
        return getExpandOptions(OperationType.Duplicate);
    }

    @Override
    public ExpandOptions getExpandOptions(OperationType operationType) {
        ExpandOptions options  = new ExpandOptions();

        options.relTypes = Arrays.asList("XCADBaseDependency");
        options.busTypes = Arrays.asList("XCADNonPSBaseRepReference");
        options.relAttributes.add("type");
        options.relAttributes.add("XCADBaseDependency.V_CADLinkType");
        // Objects always pass. A relation passes if its type is not XCADBaseDependency or if its
        // link type value equals designTable, so other link kinds are dropped.
        options.filterPredicate = (object) -> {
            return (object.getType() == ExpandNodeType.Relation) ? 
                ((object.getAttributeValue("type").equals("XCADBaseDependency") == false) || object.getAttributeValue("attribute[XCADBaseDependency.V_CADLinkType]").equals("designTable"))
                : true;
        };
        options.filterRel = true;
        options.convertAttNamesToTags = true;
        
        // Left unset when null, so ExpandOptions keeps whatever transaction value it starts with.
        if (transaction != null)
            options.transaction = transaction;
        return options;
    }
    public void setTransaction(AutoCloseable transaction) {
        this.transaction = transaction;
    }
}
