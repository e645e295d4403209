/*
 * Looks up localized strings through EnoviaResourceBundle in the locale of the caller's Context.
 * Lookups use the lifecycle services catalog by default, with a variant that reads the framework
 * catalog instead.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import matrix.db.Context;

public class NLSHelper {
	private static final String NLS_CATALOG = "emxENOLifecycleServicesStringResource";
	private static final String NLS_CATALOG_FRAMEWORK = "emxFrameworkStringResource";
	
	public NLSHelper() {}
	
	public String getNLSString(String key, Context iContext) {
		return getNLSStringS(key, NLS_CATALOG, iContext);
	}
	
	/**
	 * Every other lookup delegates here, and the locale comes from iContext, so the same key can
	 * return different text for each session.
	 */
	public static String getNLSStringS(String key, String catalog, Context iContext) {	
		
		return EnoviaResourceBundle.getProperty(
				iContext,
		        catalog,
		        iContext.getLocale(),
		        key);
	}
	public static String getNLSStringS(String key, Context iContext) {	
		return getNLSStringS(key, NLS_CATALOG, iContext);		
	}
	
	public static String getNLSStringFrameworkS(String key, Context iContext) {
		return getNLSStringS(key, NLS_CATALOG_FRAMEWORK, iContext);
	}
}
