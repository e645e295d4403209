/*
 * Contract for initializing clones for a command, with one overload taking string data per key and
 * another taking original ids plus attribute lists per key.
 */
package com.lanvebex.lifecycle.itf;

import java.util.List;
import java.util.Map;

import matrix.db.AttributeList;
import matrix.db.Context;

public interface ENOLifecycleBusinessLogicServicesAtCloningItf {

	void initializeClones(Context paramMap, String command, String cloneId, Map<String, String> data) throws Exception;
	
    void initializeClones(Context paramMap, String command, String cloneId, List<String> morigIds, Map<String, AttributeList> data) throws Exception;
	
}
