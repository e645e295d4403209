/*
 * Opens a userfact named LogUnderAction when constructed, holds the events added while it is open,
 * and on close logs the whole batch and then ends the userfact, so it is meant for
 * try-with-resources.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.i3dx.lwc.LWCEvent;
import com.lanvebex.i3dx.lwc.LWCServices;

import java.util.ArrayList;

import matrix.db.Context;
import matrix.util.MatrixException;

/**
 * Collects events inside a "LogUnderAction" userfact and logs them on close.
 */
class CA implements AutoCloseable
{
	private Context _context;
	private ArrayList<LWCEvent> _events;

	public CA(Context context) throws MatrixException
	{
		_context = context;
		_start();
	}

	public void addEvent(LWCEvent event)
	{
		_events.add(event);
	}

	private void _start() throws MatrixException
	{
		LWCServices.beginUserfact(_context, "LogUnderAction", "");
		_events = new ArrayList<>();
	}

	@Override
	public void close() throws Exception
	{
		// Events are logged before the userfact ends, so they fall inside it.
		LWCServices.logEvents(_context, _events);
		LWCServices.endUserfact(_context);
	}
}
