/*
 * Registers the lifecycle REST resource classes with the base application under the
 * /resources/lifecycle path, handing them over as a class array from an overridden getServices.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/lifecycle")
public class ApplicationConfig extends ModelerBase {

	@SuppressWarnings("rawtypes")
	@Override
	public Class<?>[] getServices() {
		// A new array is allocated on every call, so a caller changing its entries cannot affect
		// what later calls return.
		Class<?>[] services = new Class[] { MaturityResource.class, ProductAttributesResource.class, RevisionFamily.class,
				NewBranchResource.class, DuplicateResource.class, ReviseResource.class, DeleteWebServices.class,
				HistoricalLinksResource.class, DataAnalyzerResource.class, Util.class, Expand.class,
				DeleteCollabSpaceWebServices.class, MIBResource.class, MIBDebugResource.class, OwnershipService.class,
				LifecyclePostErrorAnalysisWebService.class, LifecycleRoutes.class, HierarchicTypesTreeResource.class, 
				LifecycleRoutes.class, Progress.class
				};
		return services;
	}

}
