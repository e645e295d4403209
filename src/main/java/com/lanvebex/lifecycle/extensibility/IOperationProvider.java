/*
 * Declares which operations and object types a provider covers, which capability UUIDs apply for
 * each operation, each capability's optional default and provider UUID, and whether propagation
 * stops for an operation.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.Optional;
import java.util.UUID;

public interface IOperationProvider {
	public OperationType[] OperationType();
	public String[] ObjectType();
	public UUID[] getCapabilites(OperationType operationType);
	public Optional<DefaultValue> getCapabilityDefault(OperationType operationType, UUID capabilityId);
	public boolean stopPropagation(OperationType operationType);
	public Optional<UUID> getProviderId(OperationType operationType, UUID capabilityId);
}
