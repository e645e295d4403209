/*
 * Basic duplicate that clones nothing: clone ignores its objects and copy-file flag and returns
 * null, not an empty list, so callers must handle a null result.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IBasicDuplicate;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;

import java.util.List;

public class PLMCoreBasicDuplicate implements IBasicDuplicate {
	
	@Override
	public List<ICloneResult> clone(List<IObject> objectsToDuplicate, String copyFileFlag) throws Exception {
		return null;
	}

}
