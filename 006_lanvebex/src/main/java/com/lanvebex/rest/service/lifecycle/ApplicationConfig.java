/*
 * Registers the lifecycle REST resources under /resources/lifecycle by returning their seven
 * classes from getServices to ModelerBase.
 */
package com.lanvebex.rest.service.lifecycle;

import com.lanvebex.platform.restServices.ModelerBase;

import javax.ws.rs.ApplicationPath;

//Configure the Jersey Application path and Service classes
@ApplicationPath("/resources/lifecycle")
public class ApplicationConfig extends ModelerBase { 
		
	@Override	
	public Class<?>[] getServices() {			 
		return new Class[] {
				MaturityResource.class, ProductAttributesResource.class,RevisionFamily.class,DuplicateResource.class,ReviseResource.class, DeleteWebServices.class,HistoricalLinksResource.class};		
	}
	
}
