/*
 * Creates a new NLVCloneRel around each given DuplicationRelation, with no checks or caching.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneRel;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneRelFactory;

public class NLVCloneRelFactory implements ICloneRelFactory {
  
  @Override
  public ICloneRel Create(DuplicationRelation rel) {
    return new NLVCloneRel(rel);
  }
}
