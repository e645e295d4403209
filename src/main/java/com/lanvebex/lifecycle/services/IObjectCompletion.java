/*
 * Returns the completed objects that match a text pattern.
 */
package com.lanvebex.lifecycle.services;

public interface IObjectCompletion {
    CompletedObj[] GetObjects(String pattern) throws Exception;
}
