/*
 * Creates clone inputs. The overload taking a DuplicationObject wraps it in an NLVCloneBO, while
 * the ID-based overload always returns null, and the constructor does not keep the context it is
 * given.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;
import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBOFactory;
import com.lanvebex.lifecycle.utils.EnoviaID;

import matrix.db.Context;

public class NLVCloneBOFactory implements ICloneBOFactory {
  
  public NLVCloneBOFactory(Context ctx) {}
  
  @Override
  public ICloneBO Create(EnoviaID objectId, String objectType, String objectPolicy) throws Exception {
    return null;
  }

  @Override
  public ICloneBO Create(DuplicationObject object, String policy) throws Exception {
    return new NLVCloneBO(object);
  }
}
