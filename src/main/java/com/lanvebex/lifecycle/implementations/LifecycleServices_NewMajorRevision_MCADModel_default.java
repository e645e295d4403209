/*
 * Declares a new-major-revision handler that relies entirely on the inherited adapter, with no
 * fields or overrides of its own.
 */
package com.lanvebex.lifecycle.implementations;

import com.lanvebex.lifecycle.itf.ENOLifecycleNewMajorRevisionAdapter;

public class LifecycleServices_NewMajorRevision_MCADModel_default extends ENOLifecycleNewMajorRevisionAdapter {

	/** The default constructor. */
	public LifecycleServices_NewMajorRevision_MCADModel_default() {
		super();
	}
	

}
