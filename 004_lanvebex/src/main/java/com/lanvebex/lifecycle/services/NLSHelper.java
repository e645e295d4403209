/*
 * Resolves display strings for the session locale from string resource catalogs. The convenience
 * methods pass fixed catalog names to a single catalog lookup. Type names go through a separate
 * fallback chain.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.SNResourceServices.SNResourceServices;
import com.matrixone.apps.domain.util.EnoviaResourceBundle;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import matrix.db.Context;
import matrix.util.MatrixException;

public class NLSHelper {


	private static final String NLS_CATALOG 			= "emxENOLifecycleServicesStringResource" ;
	private static final String NLS_CATALOG_FRAMEWORK 	= "emxFrameworkStringResource" ;

	/**
	 * get NLS string
	 * @param name : string key
	 * @param catalog : string resource catalog
	 * @param context : mx Context
	 * @return  Internationalized string 
	 */
	public static String getNLSStringS(String name, String catalog, Context context) {
		// The error catalog is redirected, so a key K becomes emxVPLMSynchro.Failed.K in the
		// synchro catalog. catalog must not be null, because equals is called on it.
		if (catalog.equals("PLMServerActionErrors")) {
			catalog = "emxVPLMSynchroStringResource";
			name = "emxVPLMSynchro.Failed." + name;
		}
		return EnoviaResourceBundle.getProperty( context, catalog, context.getLocale(), name);
	}

	/**
	 * Instance form of the two-argument static lookup. Both read from the lifecycle services
	 * catalog.
	 */
	public String getNLSString(String name, Context context) {
		return getNLSStringS(name, NLS_CATALOG,context);
	}
	
	/**
	 * get NLS string
	 * @param name : string key
	 * @param context : mx Context
	 * @return  Internationalized string 
	 */
	public static String getNLSStringS(String name, Context context) {
		return getNLSStringS(name, NLS_CATALOG,context);
	}

	/**
	 * get NLS string from the framework catalog
	 * @param name : string key
	 * @param context : context
	 */
	public static String getNLSStringFrameworkS(String name, Context context) {
		return getNLSStringS(name, NLS_CATALOG_FRAMEWORK,context);
	}
	/**
	 * Returns a type's display name. It tries the type I18N lookup first, then SNResourceServices.
	 * If both give empty text or a value starting with one of the resource-file prefixes, the key
	 * name itself is returned.
	 */
	public static String getNLSStringDefault(String name, Context context) {
		SNResourceServices.SNResourceType snType = SNResourceServices.SNResourceType.TYPE;
		Locale iLocale = context.getLocale();
		String buf = null;
		String name1 = name;
		String def = name;
		List<String> listName = new ArrayList<String>();
		try {
			buf = EnoviaResourceBundle.getTypeI18NString(context, name1, iLocale.getLanguage());
		} catch(MatrixException e) {
			buf = null;
		}
		listName.add(def);
		// A lookup that threw, or a value that still begins with emxFramework, is treated as
		// unresolved, so the second source is tried.
		if(buf == null || buf.startsWith("emxFramework")) {
			boolean found = true;
			if(snType != null) {
				for(String strNameName : listName) {
					buf = SNResourceServices.getNLSValue(context, snType, strNameName, iLocale);
					found = buf.startsWith("x3DSpaceNlsResources") || buf.startsWith("emxFramework");  
					if(!"".equals(buf) && !found) {
						break;
					}
				}
			}
			if(buf.isEmpty() || found) {
				buf = def;
				if(buf == null) {
					String str[] = name.split("\\.");
					buf = str[str.length - 1];
				}
			}
		}
		return buf;
	}
}
