/*
 * Describes one provider: its class name, a capabilities array, expand options, object ids, and
 * UUID strings that identify an expand and its related objects.
 */
package com.lanvebex.rest.service.response;

import com.lanvebex.lifecycle.extensibility.ExpandOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

public class ProviderCapabilites {

	public String relatedObjectsID;
	public String expandID;
	public String providerClass;
	public ProviderCapabilityWithDefault[] capabilities;
	public List<ExpandOption> expandOptions;
	public List<String> objectIds;

	public ProviderCapabilites(String providerClassName, List<ProviderCapabilityWithDefault> capabilities) {
		this.expandOptions = new ArrayList<ExpandOption>();
		this.objectIds = new ArrayList<String>();
		this.providerClass = providerClassName;
		// Copies the list into an array, so later changes to the caller's list do not reach it,
		// though the elements themselves are shared.
		this.capabilities = capabilities.stream().toArray(ProviderCapabilityWithDefault[]::new);
	}

	public void setExpandUUID(UUID uuid) {
		this.expandID = uuid.toString();
	}

	/**
	 * An empty Optional keeps the current list, which starts out empty, rather than clearing it.
	 */
	public void setExpandOptions(Optional<List<ExpandOption>> expandOptions) {
		if (expandOptions.isPresent()) {
			// Stores the caller's list itself, so later edits through either reference are visible
			// in both.
			this.expandOptions = expandOptions.get();
		}
	}

	public void setRelatedObjectsUUID(UUID uuid) {
		this.relatedObjectsID = uuid.toString();
	}
	
	public void addObjectIds(List<String> ids) {
		this.objectIds.addAll(ids);
	}

}
