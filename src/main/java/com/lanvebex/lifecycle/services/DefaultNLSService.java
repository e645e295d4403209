/*
 * Resolves a translation key to its string through NLSHelper, using the stored context.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;

public class DefaultNLSService implements INLSService
{
	private Context _context;

	public DefaultNLSService(Context context)
	{
		_context = context;
	}

	public String get(String key) {
		return NLSHelper.getNLSStringS(key, _context);
	}
}
