/*
 * Hooks run around a duplicate. SetOrigin configures the instance, and the Preprocess methods
 * receive the duplication data and the completion object. The Postprocess methods additionally
 * receive the clone results. The Adv variants leave out the object list, the rename flag and the
 * owner flag.
 */
package com.lanvebex.lifecycle.implementations.duplicate.interfaces;

import com.lanvebex.lifecycle.implementations.duplicate.DuplicationObject;
import com.lanvebex.lifecycle.itf.CompletionObject;

import java.util.List;

public interface ICompletion 
{
    void SetOrigin(String origin);
    void PreprocessDup(DuplicationObject[] duplicationData, List<IObject> objectsToBeDuplicated, CompletionObject completionObject, boolean performRename) throws Exception;
    void PreprocessDupAdv(DuplicationObject[] duplicationData, CompletionObject completionObject) throws Exception;
    void PostprocessDup(DuplicationObject[] duplicationData, List<ICloneResult> duplicationSourceIds, CompletionObject completionObject, boolean keepOriginalOwner ) throws Exception;
    void PostprocessDupAdv(DuplicationObject[] duplicationData, List<ICloneResult> duplicationSourceIds, CompletionObject completionObject) throws Exception;
}
