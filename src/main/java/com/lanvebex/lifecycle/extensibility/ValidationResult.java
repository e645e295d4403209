/*
 * Starts as success with an empty failure list; adding failures does not clear success, so callers
 * must set it themselves.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.ArrayList;
import java.util.List;

public class ValidationResult {
	public boolean success = true;
	public List<ValidationFailure> failures = new ArrayList<ValidationFailure>();
}
