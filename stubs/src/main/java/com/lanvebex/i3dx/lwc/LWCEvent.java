// Stand-in for the platform's com.lanvebex.i3dx.lwc.LWCEvent: a small working replacement, not the platform's code.
package com.lanvebex.i3dx.lwc;

import java.util.LinkedHashMap;
import java.util.Map;

/** One light-weight change event: the object, the event name and its data. */
public class LWCEvent {

    final Map<String, Object> fields = new LinkedHashMap<>();

    public LWCEvent(java.lang.String id, boolean flag, java.lang.String event, java.lang.String detail) {
        fields.put("id", id);
        fields.put("event", event);
        fields.put("detail", detail);
    }

    public LWCEvent(java.lang.String physicalId, java.lang.String logicalId, java.lang.String majorId, java.lang.String type, boolean flag, java.lang.String event, java.lang.String detail) {
        this(physicalId, flag, event, detail);
        fields.put("logicalid", logicalId);
        fields.put("majorid", majorId);
        fields.put("type", type);
    }

    public void setDerivedFromId(java.lang.String id) {
        fields.put("derivedFrom", id);
    }

    public void setOperationData(java.util.Map data) {
        fields.put("data", data);
    }

    @Override
    public String toString() {
        return fields.toString();
    }
}
