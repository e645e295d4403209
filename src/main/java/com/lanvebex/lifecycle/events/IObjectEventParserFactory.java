/*
 * Creates IObjectEventParser instances; creation may throw any Exception.
 */
package com.lanvebex.lifecycle.events;

public interface IObjectEventParserFactory {

	public IObjectEventParser create() throws Exception;
	
}
