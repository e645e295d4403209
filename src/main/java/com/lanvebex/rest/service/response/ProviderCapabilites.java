/*
 * Describes one provider's capabilities in a capabilities reply. The constructor records the
 * provider class and copies the capability list into an array. Later setters store UUIDs as
 * strings and replace the expand options only when some are supplied. The add and composee setters
 * append to lists that start empty, so repeated calls accumulate entries instead of replacing
 * them.
 */
package com.lanvebex.rest.service.response;

import com.lanvebex.lifecycle.extensibility.ComposeeIncludeOption;
import com.lanvebex.lifecycle.extensibility.ExpandOption;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

public class ProviderCapabilites {
	public ProviderCapabilites(String _providerClass, List<ProviderCapabilityWithDefault> _capabilities) {
		providerClass = _providerClass;
		// The stream copies the entries into a new array, so later changes to the caller's list do
		// not show here; a null list throws NullPointerException.
		capabilities = _capabilities.stream().toArray(ProviderCapabilityWithDefault[]::new);
	}

	public ProviderCapabilityWithDefault[] capabilities;
	public String expandID;
	public List<ExpandOption> expandOptions = new ArrayList<ExpandOption>();
	public String relatedObjectsID;
	public String composeeConfigID;
	public String providerClass;
	public List<String> objectIds = new ArrayList<String>();
	public List<String> allExcludeComposeeTypes=new ArrayList<String>();
	public List<ComposeeIncludeOption> composeeIncludeOptions = new ArrayList<ComposeeIncludeOption>();

	public void setExpandUUID(UUID _ExpandUUID) {
		this.expandID= _ExpandUUID.toString();
	}

	/**
	 * An empty Optional keeps the current list, which starts as an empty ArrayList.
	 */
	public void setExpandOptions(Optional<List<ExpandOption>> _returnOptions) {
		if (_returnOptions.isPresent()) {
			this.expandOptions = _returnOptions.get();
		}
		
	}

	public void setRelatedObjectsUUID(UUID _relatedObjectsUUID) {
		this.relatedObjectsID = _relatedObjectsUUID.toString();
	}

	public void addObjectIds(Set<String> _ids) {
		objectIds.addAll(_ids);
	}

	public void setComposeeConfigUUID(UUID _composeeConfigID) {
		this.composeeConfigID = _composeeConfigID.toString();
		
	}
	public void setComposeeExcludeTypes(List<String> _composeeExcludeTypes) {		
		if (_composeeExcludeTypes!=null)
			allExcludeComposeeTypes.addAll(_composeeExcludeTypes);
	}

	public void setComposeeIncludeOptions(List<ComposeeIncludeOption> _composeeIncludeOptions) {		
		if (_composeeIncludeOptions!=null)
			composeeIncludeOptions.addAll(_composeeIncludeOptions);
	}
	
}
