/*
 * Same shape as IOperationProvider except getCapabilites, which also receives a database Context,
 * the set of pids involved and an IServiceLocator, so its answer can vary with those inputs. The
 * two interfaces share no supertype, so an implementation meant for both must implement each.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

public interface IOperationProvider2 {
	public OperationType[] OperationType();
	public String[] ObjectType();
	public UUID[] getCapabilites(Context ctx, OperationType operationType, Set<String> pids, IServiceLocator serviceLocator);
	public Optional<DefaultValue> getCapabilityDefault(OperationType operationType, UUID capabilityId);
	public boolean stopPropagation(OperationType operationType);
	public Optional<UUID> getProviderId(OperationType operationType, UUID capabilityId);
}
