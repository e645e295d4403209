/*
 * Checked exception with no state or constructors beyond the defaults.
 */
package com.lanvebex.lifecycle.extensibility.expand;

public class MissingRootException extends Exception {

	private static final long serialVersionUID = 1L;

}
