/*
 * Blocks Duplicate and Branch of VPMReference objects flagged as embedded components. The
 * capability methods register it for validation only. validate gathers the flagged objects and
 * reports them in one failure, choosing the message from the operation it was called for. Objects
 * without the flag are let through, and an empty selection gives a result without failures.
 */
package com.lanvebex.lifecycle.extensibility.OperationValidation.Implementation;

import com.lanvebex.lifecycle.extensibility.CapabilityConstant;
import com.lanvebex.lifecycle.extensibility.DefaultValue;
import com.lanvebex.lifecycle.extensibility.IObject;
import com.lanvebex.lifecycle.extensibility.IOperationValidation;
import com.lanvebex.lifecycle.extensibility.ISecondaryOperationProvider;
import com.lanvebex.lifecycle.extensibility.IServiceLocator;
import com.lanvebex.lifecycle.extensibility.OperationType;
import com.lanvebex.lifecycle.extensibility.ProviderConstants;
import com.lanvebex.lifecycle.extensibility.ValidationFailure;
import com.lanvebex.lifecycle.extensibility.ValidationOptions;
import com.lanvebex.lifecycle.extensibility.ValidationResult;
import com.lanvebex.lifecycle.extensibility.ValidationType;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.INLSService;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

public class VPMReference implements ISecondaryOperationProvider, IOperationValidation {
    /**
     * Identifier shared by getId and getProviderId.
     */
    private UUID id = UUID.fromString("f510592a-5cd6-4317-931a-d53a25dfa61d");

    public OperationType[] OperationType() {
        // Two operations are handled, and validate tells them apart only when picking the failure
        // message.
        return new OperationType[] { OperationType.Duplicate, OperationType.Branch };
    }

    public String[] ObjectType() {
        return new String[] { "VPMReference" };
    }

    public UUID[] getCapabilites(Context ctx, OperationType operation, Set<String> properties, IServiceLocator services) {
        return new UUID[] { CapabilityConstant.Validation };
    }

    public Optional<DefaultValue> getCapabilityDefault(OperationType operationType, UUID capabilityId) {
        return Optional.empty();
    }

    public boolean stopPropagation(OperationType operationType) {
        return false;
    }
    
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
        // Input-stage validation only.
        return new ValidationType[] { ValidationType.Input };
    }

    @Override
    public ValidationResult validate(Context ctx, OperationType operation, ValidationOptions options, List<IObject> objects) {
        ValidationResult result = new ValidationResult();
        List<IObject> ao = new ArrayList<>();
        // Exact match on TRUE. Unlike the 3DShape and Drawing checks, this reads the
        // embedded-component attribute rather than the once-instantiable one.
        for (IObject o: objects)
        	if (o.getAttributeValue("XCADEmbeddedCmp.V_IsEmbeddedComponent").equals("TRUE"))
        		ao.add(o);
        INLSService nls = new DefaultNLSService(ctx);
        
        // The else pairs with the inner if, so nothing is added when ao is empty. Branch gets the
        // branch message, and any other operation, such as Duplicate, gets the duplicate one.
        if (!ao.isEmpty())
        	if (operation == OperationType.Branch)
        		result.failures.add(new ValidationFailure(nls.get("lifecycle.validation.branch.aggregatedOrEmbedded"), ao));
        	else
        		result.failures.add(new ValidationFailure(nls.get("lifecycle.validation.duplicate.aggregatedOrEmbedded"), ao));
        return result;
    }
}
