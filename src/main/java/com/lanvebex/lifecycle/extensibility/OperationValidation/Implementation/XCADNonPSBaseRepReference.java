/*
 * Blocks Duplicate of CAD analysis results or computations that depend on objects outside the
 * selection. validate first records the PID of every selected object. It then keeps only
 * XCADNonPSBaseRepReference objects whose CAD object type is analysisResults or
 * analysisComputations. For each kept object it asks LifecycleServices for the object's parent
 * PIDs along XCADBaseDependency and flags the object if any parent is not selected; the name of
 * such a parent is read for the message. Lookup errors become per-object failures carrying the
 * exception's message.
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
import com.lanvebex.lifecycle.services.BOServices;
import com.lanvebex.lifecycle.services.DefaultNLSService;
import com.lanvebex.lifecycle.services.IBOServices;
import com.lanvebex.lifecycle.services.INLSService;
import com.lanvebex.lifecycle.services.LifecycleServices;
import com.lanvebex.lifecycle.utils.EnoviaID;
import com.lanvebex.lifecycle.utils.StringUtil;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import matrix.db.Context;

/**
 * Prohibit Duplicate operation on XCADNonPSBaseRepReference analysis objects
 * that have dependencies outside the selection.
 */
public class XCADNonPSBaseRepReference implements ISecondaryOperationProvider, IOperationValidation {

	private UUID id = UUID.fromString("c2a79c8d-4f34-4109-902a-952cfa16cc55");

	public OperationType[] OperationType() {
		return new OperationType[] { OperationType.Duplicate };
	}

	public String[] ObjectType() {
		// Registered against the broad PLMReference type; validate narrows the selection to the
		// exact Enovia type itself.
		return new String[] { "PLMReference" };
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
		// Declared for both Input and Execution stages.
		return new ValidationType[] { ValidationType.Input, ValidationType.Execution };
	}

	@Override
	public ValidationResult validate(Context ctx, OperationType operation, ValidationOptions options, List<IObject> objects) {
		ValidationResult result = new ValidationResult();
		
		// Every selected PID is added before any filtering, so a dependency on any selected
		// object, analysis or not, counts as inside the selection.
		Set<String> pids = new HashSet<>();
		List<IObject> filtered = new ArrayList<>();
		for (IObject o : objects) {
			pids.add(o.getPid());
			if (!o.getEnoviaType().equals("XCADNonPSBaseRepReference"))
				continue;
			String v_type = o.getAttributeValue("XCADNonPSBaseRepReference.V_CADObjectType");
			// Only these two CAD object types are checked; other XCADNonPSBaseRepReference objects
			// pass untouched.
			if (!v_type.equals("analysisResults") && !v_type.equals("analysisComputations"))
				continue;
			filtered.add(o);
		}

		// Returning early means non-analysis selections need no database lookups and no NLS
		// service.
		if (filtered.isEmpty())
			return result;

		List<IObject> targets = new ArrayList<>();
		String target_name = null;
		IBOServices bo_service = new BOServices(ctx);
		// A failing lookup for one object adds a failure with the exception's message and moves
		// on, so the remaining objects are still checked.
		for (IObject o: filtered)
			try {
				// For example, with A (analysisResults) and B selected, suppose A's dependency
				// parents are B and C. B is found in pids but C is not, so A goes into targets and
				// C's V_Name becomes target_name.
				for (String p: LifecycleServices.doesPLMEntitytHaveParentsPIDs(ctx, o.getPid(),
						"XCADBaseDependency"))
					if (!pids.contains(p)) {
						targets.add(o);
						// The name is read only while none has been found yet. An empty name lets
						// a later outside parent be tried instead.
						if (StringUtil.isNullOrEmpty(target_name))
							target_name = bo_service.getAttributeValue(EnoviaID.parse(p), "PLMEntity.V_Name");
					} 
			} catch (Exception e) { result.failures.add(new ValidationFailure(e.getMessage(), o)); }
		// When nothing is flagged, the result is returned with only the exception failures from
		// the loop, if any.
		if (targets.isEmpty())
			return result;
			
		INLSService nls = new DefaultNLSService(ctx);
		String error_message;
		// Without a resolved name, the short generic text is used. Otherwise MessageFormat fills
		// the name into the referenced-object pattern.
		if (StringUtil.isNullOrEmpty(target_name))
			error_message = nls.get("duplicate.short.failed");
		else
			error_message = MessageFormat.format(nls.get("duplicate.duplicate.referenced"), target_name);
		// All flagged objects share this one failure.
		result.failures.add(new ValidationFailure(error_message, targets));

		return result;
	}
}
