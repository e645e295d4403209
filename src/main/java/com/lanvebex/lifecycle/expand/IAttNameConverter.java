/*
 * Declares a conversion from an attribute name and value to a string.
 */
package com.lanvebex.lifecycle.expand;

public interface IAttNameConverter {
	String convert(String oldName,String val);
}
