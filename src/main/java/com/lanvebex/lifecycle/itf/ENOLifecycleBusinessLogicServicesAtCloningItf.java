/*
 * Contract for initializing clones from a source physical id, a new object type, operation types
 * and keyed attribute lists.
 */
package com.lanvebex.lifecycle.itf;

import java.util.List;
import java.util.Map;

import matrix.db.AttributeList;
import matrix.db.Context;

public interface ENOLifecycleBusinessLogicServicesAtCloningItf
{
	void initializeClones( Context ctx, String sourcePhysicalId, String newObjectType, List<String> opType, Map<String, AttributeList> completionMap ) throws Exception;
}
