/*
 * Builds a business-object clone result from source and target ids. It passes whether srcObj is
 * non-null as the last superclass argument.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;

public class IRPCCloneResultBO extends NLVCloneResultBO
{
	public IRPCCloneResultBO(String srcId, String trgtId, ICloneBO srcObj)
	{
		super(srcObj, srcId, trgtId, srcObj != null);
	}
}
