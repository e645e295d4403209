/*
 * Wraps one DuplicationObject as a clone input. Its ID and type come from the wrapped object,
 * design tables are always reported as not included and the policy is always null. Equality
 * compares the ID strings, and the hash uses the physical ID.
 */
package com.lanvebex.lifecycle.implementations.duplicate;

import com.lanvebex.lifecycle.implementations.duplicate.interfaces.ICloneBO;

public class NLVCloneBO implements ICloneBO {
  
  private DuplicationObject _obj;

  public NLVCloneBO(DuplicationObject obj) throws Exception {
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

  @Override
  public boolean isCompletedAggregate() {
    return this._obj.isCompletedAgg;
  }

  @Override
  public boolean isIncludedDrawing() {
    return this._obj.isDrawing;
  }

  @Override
  public boolean isIncludedDesignTable() {
    return false;
  }

  @Override
  public String getType() {
    return this._obj.type;
  }

  @Override
  public String getPolicy() {
    return null;
  }

  /**
   * Two wrappers are equal when their physical IDs print the same, whatever else differs in the
   * wrapped objects.
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj)
      return true; 
    if (obj == null)
      return false; 
    if (getClass() != obj.getClass())
      return false; 
    NLVCloneBO other = (NLVCloneBO)obj;
    return other.getID().equals(this.getID());
  }

  @Override
  public int hashCode() {
    return this._obj.physicalid.hashCode();
  }
}
