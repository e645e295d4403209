/*
 * Checked exception carrying the ExpandError list from a response; getErrors returns that same
 * list, not a copy.
 */
package com.lanvebex.lifecycle.extensibility.expand.parser;

import java.util.List;

public class ExpandParserException extends Exception
{

	private static final long serialVersionUID = 1L;

	private List<ExpandError> errors;

	public ExpandParserException(List<ExpandError> errors)
	{
		this.errors = errors;
	}

	public List<ExpandError> getErrors()
	{
		return this.errors;
	}
}
