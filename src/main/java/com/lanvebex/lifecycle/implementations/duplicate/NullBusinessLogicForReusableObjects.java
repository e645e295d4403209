/*
 * Business logic for reusable objects that does nothing. Each of the five methods has an empty
 * body, so no openings, validations or computations run. The sets and maps that callers pass in as
 * outputs, such as rootsWithCloneInitial, reusableObjectRootId or errors, come back exactly as
 * they went in.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.services.IBusinessLogicForReusableObjects;

import java.util.Map;
import java.util.Set;

import matrix.db.Context;
import matrix.util.StringList;

public class NullBusinessLogicForReusableObjects implements IBusinessLogicForReusableObjects
{
	@Override
	public void hasOpeningForReusableObjects(Context context, String[] reusableObjects, Set<String> rootsWithCloneInitial){}
	
	@Override
	public void computeRootsForReusableObjects(Context context, String[] relIdes, Map<String, String> reusableObjectRootId, Map<String, StringList> reusableObjectIds) 
	{}
	
	@Override
	public void runOpeningsForReusableObjects(Context context, Map<String, String> rootIds, String option, Map<String, Boolean> errors) 
	{}
	
	@Override
	public void runValidationForReusableObjects(Context context, Map<String, String> rootIdes, String option, Map<String, Boolean> errors) 
	{}
	
	@Override
	public void runComputationForReusableObjects(Context context, Map<String, String> rootIdes, String option, Map<String, Boolean> errors)
	{}

}
