/*
 * Turns the representation children of a physical id into CompletedObj entries for the duplicate
 * completion interface. GetObjects asks LifecycleCommandManager.getRepChildrenImpl for the
 * children with the stored context and copies each child's pid, relation pid, type and relation
 * type into one entry, keeping their order.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IAggObjectCompletion;

import java.util.ArrayList;
import java.util.List;

import matrix.db.Context;
import matrix.util.MatrixException;

public class AggregatedObjectCompletion implements IAggObjectCompletion {
	private Context context = null;

	public AggregatedObjectCompletion(Context iContext) {
		context = iContext;
	}

	@Override
	public CompletedObj[] GetObjects(String iPID) throws MatrixException {
		List<CompletedObj> list = new ArrayList<CompletedObj>();
		// Database errors from this lookup propagate as MatrixException.
		List<AggregatedRepChild> children = LifecycleCommandManager.getRepChildrenImpl(context, iPID);

		for (AggregatedRepChild child : children) {
			CompletedObj completed = new CompletedObj(child.pid, child.relPid, child.type, child.relType);
			list.add(completed);
		}
		// An object with no children yields an empty array rather than null.
		return list.stream().toArray(CompletedObj[]::new);
	}
}
