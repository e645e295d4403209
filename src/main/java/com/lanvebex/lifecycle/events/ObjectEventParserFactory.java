/*
 * Creates the object event parser used by LifecycleEventProcessingRunnable, returning on each call
 * a new DefaultObjectEventParser bound to the Context given at construction.
 */
package com.lanvebex.lifecycle.events;

import matrix.db.Context;

public class ObjectEventParserFactory implements IObjectEventParserFactory {
 
	private Context _context;

	public ObjectEventParserFactory(Context context) {
		this._context = context;
	}
	
	@Override
	public IObjectEventParser create() throws Exception {
		return new DefaultObjectEventParser(_context);
	}
}
