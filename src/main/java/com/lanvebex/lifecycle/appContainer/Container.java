/*
 * Lazily creates one shared holder of a service container, guarded by a synchronized getInstance.
 * registerInstance adds services to that shared container, and clone hands out a copy of it, or a
 * new empty one when copying is unsupported.
 */
package com.lanvebex.lifecycle.appContainer;

import com.lanvebex.lifecycle.utils.SvcContainer;

public class Container {
	private static Container instance;
	
	private SvcContainer svcContainer;
	
	private Container() {
	}
	
	private void init() {
		svcContainer = new SvcContainer();
	}
	
	public static synchronized Container getInstance() {
		if (instance == null) {
			instance = new Container();
			instance.init();
		}
		return instance;		
	}
	
	@Override
	public SvcContainer clone() {
		try {
			return svcContainer.clone();
		} catch (CloneNotSupportedException e) {
			return new SvcContainer();
		}
	}
	
	public void registerInstance(Class type, Object instance) {
		svcContainer.registerInstance(type, instance);
	}
}
