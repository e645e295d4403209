/*
 * Adapts a matrix Context to the IContext interface, passing connection, user, role and
 * transaction calls straight to the wrapped context.
 */
package com.lanvebex.lifecycle.services;

import matrix.db.Context;
import matrix.util.MatrixException;

public class DefaultContext implements IContext
{
	private Context _context;

	public DefaultContext(Context originalContext)
	{
		_context = originalContext;
	}

	public Context get()
	{
		return _context;
	}

	public boolean isConnected()
	{
		return _context.isConnected();
	}

	public void connect() throws MatrixException
	{
		_context.connect();
	}

	public String getUser()
	{
		return _context.getUser();
	}

	public String getRole()
	{
		return _context.getRole();
	}

	@Override
	public IContext clone()
	{
		if (_context != null)
		{
			try
			{
				// A clone wraps the frame context obtained from the original, not the original
				// itself. If that call fails, or no context is held, the clone wraps null.
				return new DefaultContext(_context.getFrameContext());
			}
			catch (MatrixException e)
			{
				e.printStackTrace();
			}
		}
		return new DefaultContext(null);
	}

	@Override
	public void start(boolean transaction) throws MatrixException
	{
		_context.start(transaction);
	}

	@Override
	public boolean isTransactionActive() throws MatrixException
	{
		return _context.isTransactionActive();
	}

	@Override
	public boolean commit() throws MatrixException
	{
		// Commit goes through commitWithCheck and passes its boolean result on.
		return _context.commitWithCheck();
	}

	@Override
	public void abort() throws MatrixException
	{
		_context.abort();
	}

	@Override
	public void shutdown() throws MatrixException
	{
		_context.shutdown();
	};
}
