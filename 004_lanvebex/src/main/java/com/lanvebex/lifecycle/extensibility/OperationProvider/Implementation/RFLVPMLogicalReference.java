/*
 * Declares a provider for "RFLVPMLogicalReference" objects that joins only Duplicate and Branch.
 * It lists three capabilities and routes one capability to RFLFactory. No method reads its
 * operation type, so every answer is fixed, and no state is shared between calls.
 */
package com.lanvebex.lifecycle.extensibility.OperationProvider.Implementation;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.ExpandProvider.Implementation.RFLFactory;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;

import java.util.Optional;
import java.util.UUID;

public class RFLVPMLogicalReference implements IOperationProvider {
	@Override
	public OperationType[] OperationType() {
		return new OperationType[] { 
				OperationType.Duplicate
				, OperationType.Branch
		};
	}

	@Override
	public String[] ObjectType() {
		return new String[] { "RFLVPMLogicalReference" };
	}

	@Override
	public UUID[] getCapabilites(OperationType operationType) {
		// The same three capabilities are returned for Duplicate, Branch or any other operation
		// type asked about.
		return new UUID[] { 
				CapabilityConstant.AddPrefix
				, CapabilityConstant.Expand
				, CapabilityConstant.ClearConfigurations
		};
	}

	@Override
	public boolean stopPropagation(OperationType operationType) {
		return false;
	}

	@Override
	public Optional<UUID> getProviderId(OperationType operationType, UUID capability) {
		// Matching uses ProviderConstants.Expand, not the CapabilityConstant.Expand listed above;
		// other capabilities give an empty Optional.
		if(capability.equals(ProviderConstants.Expand))
			return Optional.of(RFLFactory.id);
		else
			return Optional.empty();
	}

	@Override
	public Optional<DefaultValue> getCapabilityDefault(OperationType operationType, UUID capability) {
		// No capability gets a default value here, whichever operation or capability is asked
		// about.
		return Optional.empty();
	}
}
