/*
 * Integer error codes held in ExpandResult.errorCode; Generic is the code its no-code constructors
 * set.
 */
package com.lanvebex.lifecycle.extensibility;

public class ExpandErrors {
	public final static int Generic = 1;
	public final static int ObjectNotFound = 2;
	public final static int ObjectNotFoundIndex = 3;
}
