/*
 * Contract for turning one object's history into lifecycle events.
 */
package com.lanvebex.lifecycle.events;

import java.util.HashMap;

import matrix.db.BusinessObjectWithSelect;
import matrix.db.Context;
import matrix.util.StringList;

public interface IObjectEventParser {

	/**
	 * Implementations send events for busInfo's history entries, filtered by eventsToCheck, and
	 * return a map.
	 */
	public HashMap sendEventsPerObject(Context context, BusinessObjectWithSelect busInfo, StringList historyList, StringList eventsToCheck, StringList policyExclusionList, String baseURL_3DSpace) throws Exception;
	
	
}
