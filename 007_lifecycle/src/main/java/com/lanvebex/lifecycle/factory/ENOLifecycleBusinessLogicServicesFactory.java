/*
 * Builds the cloning business-logic service by loading an implementation class by name at runtime
 * and instantiating it reflectively, so callers see only the interface.
 */
package com.lanvebex.lifecycle.factory;

import com.lanvebex.lifecycle.itf.ENOLifecycleBusinessLogicServicesAtCloningItf;

public class ENOLifecycleBusinessLogicServicesFactory {
	private final static String factoryImplPackage = "com.lanvebex.lifecycle.services.";
	private final static String factoryImplClass = "BusinessLogicExposedServices";

	public static ENOLifecycleBusinessLogicServicesAtCloningItf getBusinessLogicServices() throws Exception {
		ENOLifecycleBusinessLogicServicesAtCloningItf businessLogicServicesImpl = null;
		try {
			// The two constants are concatenated directly, so the package constant must keep its
			// trailing dot to form a valid fully qualified name.
			String sClass = factoryImplPackage + factoryImplClass;
			Class busServClass = Class.forName(sClass);
			// The loaded class needs an accessible no-argument constructor and must implement the
			// interface, or the cast throws ClassCastException, which is rethrown.
			businessLogicServicesImpl = (ENOLifecycleBusinessLogicServicesAtCloningItf)busServClass.newInstance();
		}
		catch (Exception e) {
			throw e;
		}
		return businessLogicServicesImpl;
	}
}
