/*
 * Identified by UUID, a configuration lists type names to exclude and, given a database Context,
 * builds the include options it offers.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;
import java.util.UUID;

import matrix.db.Context;

public interface IComposeeConfiguration {
	UUID getId();
	List<String> getAllExcludeComposeeTypes();
	List<ComposeeIncludeOption> getIncludeOptions(Context ctx);
}
