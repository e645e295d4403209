/*
 * Holds one error's reason and code as public strings.
 */
package com.lanvebex.lifecycle.extensibility.expand.parser;

public class ExpandError {
	public ExpandError(String reason, String code)
	{
		this.reason = reason;
		this.code = code;
	}
	
	public String reason;
	public String code;
}
