/*
 * Hands out the cloning business-logic service. getBusinessLogicServices returns the object last
 * given to setInstance. When none is set, it loads a fixed class by reflection, calls that class's
 * no-argument constructor and casts the result. Nothing stores the reflective object, so each such
 * call builds a new one.
 */
package com.lanvebex.lifecycle.factory;

import com.lanvebex.lifecycle.itf.ENOLifecycleBusinessLogicServicesAtCloningItf;

public class ENOLifecycleBusinessLogicServicesFactory
{
	private static final String factoryImplPackage = "com.lanvebex.lifecycle.services.";
	private static final String factoryImplClass = "BusinessLogicExposedServices";
	
	private static ENOLifecycleBusinessLogicServicesAtCloningItf instance = null;
	
	public static ENOLifecycleBusinessLogicServicesAtCloningItf getBusinessLogicServices() throws Exception {
		if (instance != null) {
			return instance;
		}
		Object obj = null;
		try {
			Class<?> aClass = Class.forName(factoryImplPackage + factoryImplClass);
			obj = aClass.newInstance();			
			return ( ENOLifecycleBusinessLogicServicesAtCloningItf ) obj;
		} catch (Exception e) {
			throw e;
		}
	}
	
	public static void setInstance(ENOLifecycleBusinessLogicServicesAtCloningItf newInstance) {
		// Passing null sends later getBusinessLogicServices calls back to the reflective path.
		instance = newInstance;
	}
}
