/*
 * Expand node that also exposes its expand provider UUIDs and a cycle flag.
 */
package com.lanvebex.lifecycle.extensibility.expand;

import com.lanvebex.lifecycle.extensibility.IExpandNode;

import java.util.List;
import java.util.UUID;

public interface IAggregateExpandNode extends IExpandNode {

	List<UUID> getExpandProviders();
	
	boolean isCycle();
}
