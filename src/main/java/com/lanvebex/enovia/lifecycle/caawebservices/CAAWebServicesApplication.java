/*
 * Publishes the REST service classes that getServices returns, four in all, under the
 * /resources/v1/modeler/dslc application path through the modeler base class.
 */
package com.lanvebex.enovia.lifecycle.caawebservices;

import com.lanvebex.platform.restServices.ModelerBase;

import jakarta.ws.rs.ApplicationPath;

@ApplicationPath("/resources/v1/modeler/dslc")
public class CAAWebServicesApplication extends ModelerBase {

	@Override
	public Class<?>[] getServices() {
		Class<?>[] services = new Class[] { MaturityCAAWebservices.class, ReservationCAAWebservices.class,
				SharingCAAWebServices.class, TransferCAAWebServices.class };
		return services;
	}

}
