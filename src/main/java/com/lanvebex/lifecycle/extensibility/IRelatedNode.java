/*
 * An INode reached through a relation, optionally carrying that relation's pid and type.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.Optional;

public interface IRelatedNode extends INode {
	public Optional<String> getRelationPid();
	public Optional<String> getRelationType();
}
