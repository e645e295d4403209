/*
 * Returns an implementation string for a Context, path type, name, version and maxLevel.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;

public interface IGetImplementation {
	String get(Context context, String pathType, String pathName, String pathVersion, int maxLevel);
}
