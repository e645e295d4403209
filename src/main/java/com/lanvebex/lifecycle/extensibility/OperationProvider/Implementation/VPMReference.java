/*
 * Implements IOperationProvider, whose getCapabilites receives only the operation type, with no
 * context or selection. As a result, VPMReference objects always get the same AddPrefix, Expand
 * and ClearConfigurations set for duplicate, branch, compare and merge. Expand is routed to
 * GenericFactory. DrawingLinks registers a secondary provider for the same object type.
 */
package com.lanvebex.lifecycle.extensibility.OperationProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation.GenericFactory;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;

import java.util.Optional;
import java.util.UUID;

public class VPMReference implements IOperationProvider {


    @Override
    public OperationType[] OperationType() {
        return new OperationType[]{OperationType.Duplicate, OperationType.Branch,OperationType.Compare,OperationType.Merge};
    }

    @Override
    public String[] ObjectType() {
        return new String[]{"VPMReference"};
    }

    @Override
    public UUID[] getCapabilites(OperationType operationType) {
        // The capability set is fixed because this signature has no access to the selected
        // objects.
        return new UUID[]{CapabilityConstant.AddPrefix, CapabilityConstant.Expand,CapabilityConstant.ClearConfigurations};
    }

    @Override
    public boolean stopPropagation(OperationType operationType) {
        return false;
    }

    @Override
    public Optional<UUID> getProviderId(OperationType operationType, UUID uuid) {
        // Only Expand has a provider, GenericFactory; AddPrefix and ClearConfigurations resolve to
        // empty.
        if (uuid.equals(ProviderConstants.Expand)) return Optional.of(GenericFactory.id);
        return Optional.empty();
    }

    @Override
    public Optional<DefaultValue> getCapabilityDefault(OperationType type, UUID capability) {
        return Optional.empty();
    }
}
