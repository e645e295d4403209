/*
 * Adapts the two operation-provider interfaces to one shape: each wrapper holds either an
 * IOperationProvider or an IOperationProvider2, and each query goes to whichever is set, checking
 * the first interface first and returning an empty or false result when neither is. The public
 * type field records the object type a lookup matched, and isPrimary is false only for
 * IOperationProvider2 instances that also implement ISecondaryOperationProvider.
 */
package com.lanvebex.lifecycle.extensibility.loader;

import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.IOperationProvider2;
import com.lanvebex.lifecycle.extensibility.ISecondaryOperationProvider;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;

import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

public class OperationProvider {

	/**
	 * Wrappers of IOperationProvider keep isPrimary at its default of true.
	 */
	public OperationProvider(IOperationProvider provider, String baseType) {
		this.provider = provider;
		this.type = baseType;
	}
	
	public OperationProvider(IOperationProvider provider) {
		this.provider = provider;
	}

	public OperationProvider(IOperationProvider2 provider, String baseType) {
		this.provider2 = provider;
		this.type = baseType;
		isPrimary = !(provider instanceof ISecondaryOperationProvider);
	}
	
	public OperationProvider(IOperationProvider2 provider) {
		this.provider2 = provider;
		isPrimary = !(provider instanceof ISecondaryOperationProvider);
	}

	/**
	 * Copies share the underlying provider objects and differ only in the recorded type, which is
	 * how Loader tags lookup results without changing the cached wrappers.
	 */
	public OperationProvider(OperationProvider base, String baseType) {
		this.provider = base.provider;
		this.provider2 = base.provider2;
		this.isPrimary = base.isPrimary;
		this.type = baseType;
	}
	
	private IOperationProvider provider = null;
	private IOperationProvider2 provider2 = null;
	/**
	 * Empty unless set through a baseType constructor; Loader's lookups set it to the matched type
	 * level or "*".
	 */
	public String type = "";
	public boolean isPrimary = true;
	
	public Object getProvider() {
		if (this.provider != null) {
			return this.provider;
		}
		if (this.provider2 != null) {
			return this.provider2;
		}
		return null;
	}
	
	public String getProviderName() {
		if (this.provider != null) {
			return this.provider.getClass().getName();
		}
		if (this.provider2 != null) {
			return this.provider2.getClass().getName();
		}
		return "";
	}
	
	/**
	 * Compares the wrapped objects with their equals; wrappers of different kinds, or two empty
	 * ones, are never equal.
	 */
	public boolean equalsProvider(OperationProvider other) {
		if (this.provider != null && other.provider != null) {
			return this.provider.equals(other.provider);
		}
		if (this.provider2 != null && other.provider2 != null) {
			return this.provider2.equals(other.provider2);
		}
		return false;
	}
	
	public OperationType[] OperationType() {
		if (this.provider != null) {
			return this.provider.OperationType();
		}
		if (this.provider2 != null) {
			return this.provider2.OperationType();
		}
		return new OperationType[]{};
	}
	
	public String[] ObjectType() {
		if (this.provider != null) {
			return this.provider.ObjectType();
		}
		if (this.provider2 != null) {
			return this.provider2.ObjectType();
		}
		return new String[]{};
	}
	
	/**
	 * IOperationProvider receives only opType; context, capabilityArgs and services reach
	 * IOperationProvider2 alone.
	 */
	public UUID[] getCapabilites(Context context, OperationType opType, Set<String> capabilityArgs, IServiceLocator services) {
		if (this.provider != null) {
			return this.provider.getCapabilites(opType);
		}
		if (this.provider2 != null) {
			return this.provider2.getCapabilites(context, opType, capabilityArgs, services);
		}
		return new UUID[] {};
	}
	
	public Optional<DefaultValue> getCapabilityDefault(OperationType opType, UUID capabilityId) {
		if (this.provider != null) {
			return this.provider.getCapabilityDefault(opType, capabilityId);
		}
		if (this.provider2 != null) {
			return this.provider2.getCapabilityDefault(opType, capabilityId);
		}
		return Optional.empty();
	}
	
	/**
	 * Loader stops walking up the type hierarchy when any provider matched at a level returns true
	 * here.
	 */
	public boolean stopPropagation(OperationType opType) {
		if (this.provider != null) {
			return this.provider.stopPropagation(opType);
		}
		if (this.provider2 != null) {
			return this.provider2.stopPropagation(opType);
		}
		return false;
	}

	public Optional<UUID> getProviderId(OperationType opType, UUID operationId) {
		if (this.provider != null) {
			return this.provider.getProviderId(opType, operationId);
		}
		if (this.provider2 != null) {
			return this.provider2.getProviderId(opType, operationId);
		}
		return Optional.empty();
	}
	
}
