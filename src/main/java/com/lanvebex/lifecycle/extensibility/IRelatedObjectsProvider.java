/*
 * Identified by UUID, returns the related nodes of one object pid, using the given select lists.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;
import java.util.UUID;

import matrix.db.Context;

public interface IRelatedObjectsProvider {
	public UUID getId();
	public List<IRelatedNode> get(Context context, String pid, IAttributeSelect attributeSelect);
}
