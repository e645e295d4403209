/*
 * Describes one transition from a source to a target state with the set of signature names
 * attached to it; PolicyStateBranchList creates these and PolicyBusSignatureList turns the set
 * into signature entries.
 */
package com.lanvebex.lifecycle.services;

import java.util.HashSet;

import matrix.db.Context;

//
// Datas for a lifecycle branch (from one state to a next one)
//
//===========================================================================
public class PolicyStateBranch
{
  private String _sourceState;

  private String _targetState;

  private HashSet<String> _signatureNameSet;

  public PolicyStateBranch(String source, String target)
  {
    _sourceState = source;
    _targetState = target;

    _signatureNameSet = new HashSet<>();
  }

  /**
   * A branch is named after its target state.
   */
  public String getName()
  {
    return _targetState;
  }

  public String getSourceState()
  {
    return _sourceState;
  }

  public String getTargetState()
  {
    return _targetState;
  }

  /**
   * Replaces rather than merges the set and keeps the caller's reference, so a set taken from
   * PolicyState stays shared with it.
   */
  public void addSignatureSet(HashSet<String> signatureList)
  {
    _signatureNameSet = signatureList;
  }

  public HashSet<String> getSignatureSet()
  {
    return _signatureNameSet;
  }

  public PolicyBusSignatureList getPolicyBusSignatureList(Context context, String policy)
  {
    return PolicyBusSignatureList.createPolicyBusSignatureList(context, this, policy);
  }
}
