/*
 * Looks up a service by UUID; the result is an untyped Object, so callers must cast it.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.UUID;

public interface IServiceLocator {
	Object getService(UUID id);
}
