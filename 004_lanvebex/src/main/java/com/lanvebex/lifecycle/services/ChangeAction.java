/*
 * Records lifecycle events for objects as LWCEvent instances: a Create event carrying the id it
 * was derived from, paired with a Clone or a NewVersion event on the source object, and
 * ChangeStatus events carrying the previous and new state. IsActive reports whether the context's
 * "Change Id" custom data is set and non-empty.
 */
package com.lanvebex.lifecycle.services;

import com.lanvebex.i3dx.lwc.LWCEvent;

import java.util.HashMap;
import java.util.Map;

import matrix.db.Context;

public class ChangeAction
{
    public static boolean IsActive(Context context)
    {
        String cid = context.getCustomData("Change Id");
        return (cid != null && cid.length() > 0);
    }

    public static void LogDuplicate(Context context, String oldID, String newID) throws Exception
    {
        // 1 - Create event.
        try (CA ca = new CA(context)) {
            LWCEvent event = _createEvent(newID, "Create");
            event.setDerivedFromId(oldID);
            ca.addEvent (event);
        }

        // 2 - Clone Event
        try (CA ca = new CA(context)) {
            LWCEvent event = _createEvent(oldID, "Clone");
            ca.addEvent (event);
        }
    }

    public static void LogRevise(Context context, String newID, String oldID) throws Exception
    {
        // 1 - Create event.
        try (CA ca = new CA(context)) {
            LWCEvent event = _createEvent(newID, "Create");
            event.setDerivedFromId(oldID);
            ca.addEvent (event);
        }

        // 2 - New version event
        try (CA ca = new CA(context)) {
            LWCEvent event = _createEvent(oldID, "NewVersion");
            ca.addEvent (event);
        }
    }

    public static void LogStateChange(Context context, String objectId, String oldState, String newState) throws Exception
    {
        // Change status event.
        try (CA ca = new CA(context)) {
            LWCEvent event = _createEvent(objectId, "ChangeStatus");
            Map<String, String> operationData = new HashMap<>();
            operationData.put("ChangeStatusDataPreviousState", oldState);
            operationData.put("ChangeStatusDataNewState", newState);

            event.setOperationData(operationData);
            ca.addEvent (event);
        }

    }


    /**
     * Every event is built with the same fixed second and fourth constructor arguments. Only the
     * object id and the event name vary.
     */
    private static LWCEvent _createEvent(String Id, String eventName)
    {
        return new LWCEvent(Id, false, eventName, "");
    }
}
