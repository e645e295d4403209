/*
 * Records the outcome of cloning one relationship: its source and target IDs, the part-of-input
 * flag and an optional source clone object. It works like the business-object result but reports
 * the REL type. Its type, policy and aggregate-completion answers come from the source object, or
 * are null and false when none was given.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.CloneResultType;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;

public class NLVCloneResultRel implements ICloneResult
{
	private String _srcId, _targetId;
	private ICloneBO _srcObj;	
	private boolean _isPartOfInput;
	
	/**
	 * Without a source object, getObjectType and getPolicy return null and isAggregatedCompletion
	 * returns false.
	 */
	public NLVCloneResultRel(String srcId, String trgtId, boolean isPartOfInput)
	{
		_srcObj = null;
		_srcId = srcId;	
		_targetId = trgtId;
		_isPartOfInput = isPartOfInput;
	}
	
	public NLVCloneResultRel(ICloneBO srcObj, String srcId, String trgtId, boolean isPartOfInput)
	{
		_srcObj = srcObj;
		_srcId = srcId;
		_targetId = trgtId;
		_isPartOfInput = isPartOfInput;
	}
	
	@Override
	public CloneResultType getType()
	{
		return CloneResultType.REL;
	}

	@Override
	public boolean intializeTitle()
	{
		// never initialize title on link objects
		return false;
	}
	
	@Override
	public boolean isAggregatedCompletion()
	{
		return _srcObj != null ? _srcObj.isCompletedAggregate() : false;
	}
	
	@Override
	public boolean isPartOfInput()
	{
		return _isPartOfInput;
	}
	
	@Override
	public String getSourceID()
	{
		return _srcId;
	}

	@Override
	public String getTargetID()
	{
		return _targetId;
	}

	@Override
	public String getObjectType()
	{
		return _srcObj != null ? _srcObj.getType() : null;
	}

	@Override
	public String getPolicy()
	{
		return _srcObj != null ? _srcObj.getPolicy() : null;
	}
}
