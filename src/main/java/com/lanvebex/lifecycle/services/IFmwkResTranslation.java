/*
 * Translates a resource, given by its path, into a string.
 */
package com.lanvebex.lifecycle.services;

public interface IFmwkResTranslation {
	String TranslateResource(String resourcePath);
}
