/*
 * Identified by UUID, checks a list of objects for an operation under the given options and
 * returns a ValidationResult; types lists the ValidationType values it handles.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;
import java.util.UUID;

import matrix.db.Context;

public interface IOperationValidation {
	public UUID getId();
	public ValidationType[] types();
	public ValidationResult validate(Context ctx, OperationType operationType, ValidationOptions options, List<IObject> object);
}
