/*
 * Expands the objects named by pids using the options, select lists and custom option values, and
 * reports through getCustomOptions which extra options it accepts.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;
import java.util.Optional;

import matrix.db.Context;

public interface IExpandProvider {
	public ExpandResult expand(Context ctx, List<String> pids, ExpandOptions options, IAttributeSelect attributeSelect, List<ExpandOptionValue> optionValues);
	public Optional<List<ExpandOption>> getCustomOptions();
}
