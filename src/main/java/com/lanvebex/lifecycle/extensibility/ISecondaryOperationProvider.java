/*
 * Marker subtype of IOperationProvider2 that adds no methods, so implementations can be told apart
 * by type alone.
 */
package com.lanvebex.lifecycle.extensibility;

public interface ISecondaryOperationProvider extends IOperationProvider2 {}
