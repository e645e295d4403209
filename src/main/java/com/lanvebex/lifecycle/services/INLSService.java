/*
 * Returns the string associated with an id.
 */
package com.lanvebex.lifecycle.services;

public interface INLSService {
	String get(String id);
}
