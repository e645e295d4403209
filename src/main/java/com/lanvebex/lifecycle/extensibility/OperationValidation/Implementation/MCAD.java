/*
 * Refuses every Duplicate of MCAD Model and MCAD Drawing objects, without looking at their
 * attributes. Unlike the other validators here, it implements IOperationProvider, whose capability
 * query takes only the operation. It also lists a second fixed capability id next to validation.
 * validate does no filtering: whatever objects it receives are reported together in a single
 * failure.
 */
package com.lanvebex.lifecycle.extensibility.OperationValidation.Implementation;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.IObject;
import com.lanvebex.lifecycle.extensibility.IOperationProvider;
import com.lanvebex.lifecycle.extensibility.IOperationValidation;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.ValidationFailure;
import com.lanvebex.lifecycle.extensibility.ValidationOptions;
import com.lanvebex.lifecycle.extensibility.ValidationResult;
import com.lanvebex.lifecycle.extensibility.ValidationType;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.INLSService;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import matrix.db.Context;

/**
 * Prohibit Duplicate operation on MCad objects
 */
public class MCAD implements IOperationProvider, IOperationValidation {

    private UUID id = UUID.fromString("f005cd9a-c1b1-4cc4-94de-2773659c178a");

    @Override
    public OperationType[] OperationType() {
        return new OperationType[] { OperationType.Duplicate };
    }

    @Override
    public String[] ObjectType() {
        return new String[] { "MCAD Model", "MCAD Drawing" };
    }

    @Override
    public UUID[] getCapabilites(OperationType operation) {
        // Two capabilities are declared, the second as a literal UUID. getProviderId maps only
        // ProviderConstants.Validate to this class.
        return new UUID[] { CapabilityConstant.Validation, UUID.fromString("551d7bbe-b8d3-44b5-b0ea-5941f207e144") };
    }

    @Override
    public Optional<DefaultValue> getCapabilityDefault(OperationType operationType, UUID capabilityId) {
        return Optional.empty();
    }

    @Override
    public boolean stopPropagation(OperationType operationType) {
        return false;
    }
    
    @Override
    public Optional<UUID> getProviderId(OperationType operation, UUID capabilityId) {
    	if (capabilityId.equals(ProviderConstants.Validate))
            return Optional.of(id);
    	return Optional.empty();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public ValidationType[] types() {
        // Declared for both Input and Execution, so the same unconditional rejection applies at
        // whichever of those stages calls it.
        return new ValidationType[] { ValidationType.Input, ValidationType.Execution };
    }

    @Override
    public ValidationResult validate(Context ctx, OperationType operation, ValidationOptions options, List<IObject> objects) {
        ValidationResult result = new ValidationResult();
        INLSService nls = new DefaultNLSService(ctx);
        // The list is not inspected. Even an empty list still produces one failure entry, and it
        // carries the full list as given.
        result.failures.add(new ValidationFailure(nls.get("lifecycle.validation.duplicate.MCAD"), objects) );
        return result;
    }

}
