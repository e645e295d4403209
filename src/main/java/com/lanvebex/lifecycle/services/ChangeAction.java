/*
 * Records lifecycle events for copies, revisions and state changes, each through a fresh CA scope,
 * so every event is logged inside its own LogUnderAction userfact. IsActive tells whether the
 * context carries a change id.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.i3dx.lwc.LWCEvent;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class ChangeAction
{
	static public boolean IsActive(Context context)
	{
		// Null and empty custom data both count as no active change.
		String id = context.getCustomData("Change Id");
		if (id != null && id.length() > 0)
		{
			return true;
		}
		return false;
	}

	public static void LogDuplicate(Context context, String originalId, String newId)
			throws Exception
	{
		{
			// The Create event on the copy and the Clone event on the source use two separate
			// scopes, so the first batch is logged and its userfact ended before the second
			// begins.
			try (CA ca = new CA(context))
			{
				LWCEvent lwcEvent = _createEvent(newId, "Create");
				lwcEvent.setDerivedFromId(originalId);
				ca.addEvent(lwcEvent);
			}
		}

		{
			try (CA ca = new CA(context))
			{
				ca.addEvent(_createEvent(originalId, "Clone"));
			}
		}
	}

	public static void LogRevise(Context context, String newId, String previousId)
			throws Exception
	{
		{
			try (CA ca = new CA(context))
			{
				LWCEvent lwcEvent = _createEvent(newId, "Create");
				lwcEvent.setDerivedFromId(previousId);
				ca.addEvent(lwcEvent);
			}
		}

		{
			try (CA ca = new CA(context))
			{
				ca.addEvent(_createEvent(previousId, "NewVersion"));
			}
		}
	}

	public static void LogStateChange(Context context, String id,
			String previousState, String newState) throws Exception
	{
		try (CA ca = new CA(context))
		{
			LWCEvent lwcEvent = _createEvent(id, "ChangeStatus");

			Map<String, String> stateData = new HashMap<>();

			// The previous and new states are passed as operation data under these fixed keys.
			stateData.put("ChangeStatusDataPreviousState", previousState);
			stateData.put("ChangeStatusDataNewState", newState);
			lwcEvent.setOperationData(stateData);

			ca.addEvent(lwcEvent);
		}
	}

	private static LWCEvent _createEvent(String id, String event)
	{
		LWCEvent lwcEvent = new LWCEvent(id, false, event, "");
		return lwcEvent;
	}
}
