/*
 * Declares two operations that read an input stream, return a string and may throw any exception.
 */
package com.lanvebex.lifecycle.expand;

import java.io.InputStream;

public interface ICVExpand {
	public abstract String expand(InputStream istream) throws Exception;
	public abstract String expandMulti(InputStream istream) throws Exception;
}
