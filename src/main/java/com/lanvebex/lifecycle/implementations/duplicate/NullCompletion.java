/*
 * Completion that does no work at any stage. SetOrigin and the simple and advanced pre- and
 * postprocessing methods all have empty bodies and never throw, so duplication proceeds as if no
 * completion ran. Unlike the NLV variant, it needs no database context and does not extend the
 * Completion base class.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneResult;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICompletion;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.IObject;
import com.lanvebex.lifecycle.itf.CompletionObject;

import java.util.List;

public class NullCompletion implements ICompletion {
	public NullCompletion() {
	}
	
	@SuppressWarnings("deprecation")
	@Override
	public void PreprocessDup(DuplicationObject[] originDupObjs, List<IObject> iobjects, CompletionObject cmplObj, boolean linkOnly) throws Exception {
	}
	
	@Override
	public void PreprocessDupAdv(DuplicationObject[] originDupObjs, CompletionObject cmplObj) throws Exception {
	}
	
	@Override
	public void PostprocessDup(DuplicationObject[] originDupObjs, List<ICloneResult> iClones, CompletionObject cmplObj, boolean linkOnly) throws Exception {
	}
	
	@Override
	public void PostprocessDupAdv(DuplicationObject[] originDupObjs, List<ICloneResult> iClones, CompletionObject cmplObj) throws Exception {
	}
	
	@Override
	public void SetOrigin(String origin) {
		
	}
}
