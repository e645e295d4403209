/*
 * Creates the content service by reflection: it loads a fixed class, finds its constructor that
 * takes one Context, calls it with the caller's context and casts the result. Nothing is cached,
 * so each call returns a new object. Failures in loading, constructor lookup, construction or the
 * cast propagate to the caller as exceptions.
 */
package com.lanvebex.lifecycle.factory;

import com.lanvebex.lifecycle.itf.MIBContentServicesItf;

import java.lang.reflect.Constructor;

import matrix.db.Context;

public class MIBContentServicesFactory
{
	private static final String factoryImplPackage = "com.lanvebex.lifecycle.services.";
	private static final String factoryImplClass = "MIBContentServices";
	
	public static MIBContentServicesItf getContentServices( Context context ) throws Exception
	{
		Object obj = null;
		Constructor<?> ctor = null;
		Class<?> constructorParams[] = { Context.class };
		
		try {
			Class<?> aClass = Class.forName( factoryImplPackage + factoryImplClass );
			ctor = aClass.getDeclaredConstructor( constructorParams);
			obj = ctor.newInstance( context );
			return ( MIBContentServicesItf ) obj;
		} catch (Exception e) {
			throw e;
		}
	}

}
