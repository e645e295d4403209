/*
 * Settings passed to IOperationValidation.validate: which validation type, and whether authoring
 * mode is on.
 */
package com.lanvebex.lifecycle.extensibility;

public class ValidationOptions {

    public ValidationType validationType;
    public boolean isAuthoringMode;
	
}
