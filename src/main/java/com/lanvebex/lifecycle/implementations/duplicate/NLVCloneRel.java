/*
 * Wraps one DuplicationRelation for cloning, exposing the relation itself and its physical ID as a
 * string.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneRel;

public class NLVCloneRel implements ICloneRel {

  private DuplicationRelation _obj;

  public NLVCloneRel(DuplicationRelation obj) {
    this._obj  = obj;
  }

  @Override
  public Object getObject() {
    return _obj;
  }

  @Override
  public String getID() {
    return this._obj.physicalid.toString();
  }
}
