/*
 * A secondary provider that adds the Expand capability for PLMReference objects during duplicate
 * and branch. getProviderId routes the Expand provider id to SpecifictionDocumentLinksFactory. The
 * result never depends on the context, the selection, IF or which of the two operations is
 * running. No defaults are supplied and propagation is never stopped.
 */
package com.lanvebex.lifecycle.extensibility.OperationProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation.SpecifictionDocumentLinksFactory;
import com.lanvebex.lifecycle.extensibility.ISecondaryOperationProvider;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

public class SpecificationDocumentLinks implements ISecondaryOperationProvider {
    @Override
    public OperationType[] OperationType() {
        return new OperationType[]{OperationType.Duplicate, OperationType.Branch };
    }

    @Override
    public String[] ObjectType() {
        return new String[]{"PLMReference"};
    }

    @Override
    public UUID[] getCapabilites(Context context, OperationType operationType, Set<String> params, IServiceLocator IF) {
        // Expand is the only capability offered, for every selection, including an empty one.
        return new UUID[]{CapabilityConstant.Expand};
    }

    @Override
    public boolean stopPropagation(OperationType operationType) {
        return false;
    }

    @Override
    public Optional<UUID> getProviderId(OperationType operationType, UUID uuid) {
        // Any id other than ProviderConstants.Expand yields an empty Optional, so this class
        // provides nothing else.
        if (uuid.equals(ProviderConstants.Expand)) return Optional.of(SpecifictionDocumentLinksFactory.id);
        return Optional.empty();
    }


    @Override
    public Optional<DefaultValue> getCapabilityDefault(OperationType type, UUID capability) {
        return Optional.empty();
    }
}
