/*
 * Adapts a CompletedObj to IRelatedNode: the id, type, relation id and relation type come straight
 * from its fields, while capabilities and attributes are new empty lists and the default action is
 * empty.
 */
package com.lanvebex.lifecycle.extensibility;

import com.lanvebex.lifecycle.services.CompletedObj;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * An object related to another one, with the connection that relates them.
 */
public class RelatedNode implements IRelatedNode {
	private final CompletedObj related;

	public RelatedNode(CompletedObj related) {
		this.related = related;
	}

	@Override
	public String getPid() {
		return related.pid;
	}

	@Override
	public List<Integer> getCapabilites() {
		return new ArrayList<>();
	}

	@Override
	public String getEnoviaType() {
		return related.type;
	}

	@Override
	public Optional<Integer> getDefaultAction() {
		return Optional.empty();
	}

	@Override
	public List<IAttributeKV> getAttributes() {
		return new ArrayList<>();
	}

	@Override
	public Optional<String> getRelationPid() {
		// Optional.of throws NullPointerException when relid is null, so the wrapped object must
		// carry a relation.
		return Optional.of(related.relid);
	}

	@Override
	public Optional<String> getRelationType() {
		return Optional.of(related.relType);
	}
}
