/*
 * Completion hook for the NLV duplication path, built on the shared Completion base. Both
 * preprocessing steps are empty overrides, so nothing happens here before cloning. SetOrigin and
 * both postprocessing steps pass their arguments unchanged to the base class.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.itf.CompletionObject;

import java.util.List;

import matrix.db.Context;

public class NLVCompletion extends Completion implements ICompletion {
	
	public NLVCompletion(Context context) {
		super(context);
	}
	
	@Override
	public void SetOrigin(String origin) {
		super.SetOrigin(origin);
	}
	
	/**
	 * This empty override means the base version of this step does not run for this completion,
	 * whatever the input arrays and lists hold.
	 */
	@SuppressWarnings("deprecation")
	@Override
	public void PreprocessDup(DuplicationObject[] originDupObjs, List<IObject> iobjects, CompletionObject cmplObj, boolean linkOnly) throws Exception { }
	
	@Override
	public void PreprocessDupAdv(DuplicationObject[] originDupObjs, CompletionObject cmplObj) throws Exception { }
	
	@Override
	public void PostprocessDup(DuplicationObject[] originDupObjs, List<ICloneResult> iClones, CompletionObject cmplObj, boolean linkOnly) throws Exception {
		super.PostprocessDup(originDupObjs, iClones, cmplObj, linkOnly);
	}
	
	@Override
	public void PostprocessDupAdv(DuplicationObject[] originDupObjs, List<ICloneResult> iClones, CompletionObject cmplObj) throws Exception {
		super.PostprocessDupAdv(originDupObjs, iClones, cmplObj);
	}
}
