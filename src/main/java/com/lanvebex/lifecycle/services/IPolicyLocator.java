/*
 * Finds a policy name from a type name or from an object id.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.lifecycle.utils.EnoviaID;

public interface IPolicyLocator {
	String fromType(String type);
	String fromID(EnoviaID id);
}
