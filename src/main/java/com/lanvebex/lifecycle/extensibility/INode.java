/*
 * Read view shared by expand and related nodes: pid, type name, integer capability codes, an
 * optional default action and attributes.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.List;
import java.util.Optional;

public interface INode {
	public String getPid();
	public String getEnoviaType();
	public List<Integer> getCapabilites();
	public Optional<Integer> getDefaultAction();
	public List<IAttributeKV> getAttributes();
}
