/*
 * Builds the same full-structure native options as the predicate-based profile, with Merge again
 * adding ports, connections and their owner relations. The design-table rule is written here as a
 * relWhere expression passed to the expand rather than as a Java predicate. preventDups is also
 * switched on. A transaction set beforehand is assigned to each options object built after it.
 */
package com.lanvebex.lifecycle.extensibility.implementation.expand;

import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ExpandOptions;

import java.util.Arrays;

/**
 * This objects defines how a Product Object is expanded
 */
public class ProductExpandFullStructureProfileNoDups implements IProductExpandProfile {
    private AutoCloseable transaction = null;

    @Override
    public ExpandOptions getExpandOptions() {
        return getExpandOptions(OperationType.Duplicate);
    }

    @Override
    public ExpandOptions getExpandOptions(OperationType operationType) {
        ExpandOptions options = new ExpandOptions();
        
        options.operationType = operationType;
        if (operationType == OperationType.Merge)
            options.busTypes = Arrays.asList("VPMReference", "VPMRepReference", "XCADNonPSBaseRepReference", "PLMPort", "PLMConnection");
        else
            options.busTypes = Arrays.asList("VPMReference", "VPMRepReference", "XCADNonPSBaseRepReference");
        if (operationType == OperationType.Merge) 
            options.relTypes = Arrays.asList("VPMInstance", "VPMRepInstance", "XCADBaseDependency", "VPLMrel/PLMConnection/V_Owner", "VPLMrel/PLMPort/V_Owner");
        else
            options.relTypes = Arrays.asList("VPMInstance", "VPMRepInstance", "XCADBaseDependency");
        // Produces type != 'XCADBaseDependency' ||
        // attribute[XCADBaseDependency.V_CADLinkType]=='designTable'; the quotes and brackets must
        // stay balanced across the joined pieces.
        options.relWhere = ("type != '"
                            +"XCADBaseDependency'"
                            +" || attribute["
                            + "XCADBaseDependency.V_CADLinkType"
                            +"]=='designTable'");
        // This flag and the string filter above are what set this profile apart from
        // ProductExpandFullStructureProfile.
        options.preventDups = true;
        options.filterRel = true;  
        options.convertAttNamesToTags = true;
        if (this.transaction != null)
            options.transaction = transaction;
        return options;
    
    }

    public void setTransaction(AutoCloseable transaction) {
        this.transaction = transaction;
    }
}
