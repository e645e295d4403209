/*
 * Acts as a small service locator keyed by Class: ready instances sit in one map, and types
 * registered for lazy creation sit in another until resolve builds and caches them. create seeds a
 * container with the database context under its runtime class and a DefaultContext under IContext.
 */
package com.lanvebex.lifecycle.utils;

import com.lanvebex.lifecycle.services.DefaultContext;
import com.lanvebex.lifecycle.services.IContext;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

import matrix.db.Context;

@SuppressWarnings({ "unchecked", "rawtypes" })
public class SvcContainer implements Cloneable {

	Map<Class, Object> _instanceMap = new HashMap<>();
	Map<Class, Class> _typeMap = new HashMap<>();

	public static SvcContainer create(Context ctx) {
		SvcContainer svcContainer = new SvcContainer();

		svcContainer.registerInstance(ctx.getClass(), ctx);
		svcContainer.registerInstance(IContext.class, new DefaultContext(ctx));

		return svcContainer;
	}

	@Override
	public SvcContainer clone() throws CloneNotSupportedException {
		SvcContainer clone = (SvcContainer)super.clone();
		// Copying both maps keeps later registrations on the clone from reaching the original,
		// while the registered objects themselves stay shared.
		clone._instanceMap = new HashMap<>(_instanceMap);
		clone._typeMap = new HashMap<>(_typeMap);

		return clone;
	}

	public void registerInstance(Class type, Object instance) {
		_instanceMap.put(type, instance);
	}

	public void registerType(Class type, Class interceptorType) {
		_typeMap.put(type, interceptorType);
	}

	// A type registered with a null instance counts as absent here.
	public boolean isRegistered(Class type) {
		return (_instanceMap.get(type) != null) || (_typeMap.get(type) != null);
	}

	public <T> T resolve(final Class type) {
		T instance = (T)_instanceMap.get(type);

		if(instance == null) {
			Class interceptorType = _typeMap.get(type);

			if(interceptorType != null) {
				try {
					// Needs an accessible no-argument constructor. On failure the trace is printed
					// and null is returned; on success the cached object is reused by later calls.
					instance = (T)Class.forName(interceptorType.getName()).newInstance();
					_instanceMap.put(type, instance);
				} catch (InstantiationException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}

		return instance;
	}

	public <T extends Object> T resolve(Class type, Supplier<T> supplier) {
		T instance = (T)resolve(type);

		if(instance != null) {
			return instance;
		}

		// The supplier's result is never stored, so it runs again on every miss.
		return supplier.get();
	}
}
