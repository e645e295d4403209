/*
 * Holds one lifecycle state of a policy: its name, neighbouring state names and outgoing
 * transitions. setTransition groups signature names by destination state and records destinations
 * in first-seen order. PolicyStateBranchList reads both structures to build one PolicyStateBranch
 * per destination, falling back to the next-state name when no transition was set.
 */
package com.lanvebex.lifecycle.services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import matrix.db.Context;

//
// Datas for a lifecycle state
//
//===========================================================================
public class PolicyState
{
  private String _stateName;

  private String _lastStateName;

  private String _nextStateName;

  private String _policyName;

  /**
   * Destination state mapped to the signature names leading there; these sets are shared live with
   * branches built from this state.
   */
  private Hashtable<String, HashSet<String>> _transitionList;

  /**
   * Destinations in first-insertion order, since Hashtable keeps none; setTransition keeps it in
   * step with the keys of _transitionList.
   */
  private ArrayList<String> _transitionListOrder;

  public PolicyState(String name, String lastname, String nextname, String policyName)
  {
    _stateName = name;
    _lastStateName = lastname;
    _nextStateName = nextname;
    _policyName = policyName;
    _transitionList = new Hashtable<>();
    _transitionListOrder = new ArrayList<>();
  }

  public String getName()
  {
    return _stateName;
  }

  public String getNextStateName()
  {
    return _nextStateName;
  }

  public String getLastStateName()
  {
    return _lastStateName;
  }

  /**
   * Example: calls (A,S2), (B,S3), (C,S2) give order [S2,S3] and S2 mapped to {A,C}; repeating a
   * pair adds nothing.
   */
  public void setTransition(String signature, String destination)
  {
    HashSet<String> signatureList = null;

    if (_transitionList.containsKey(destination))
    {
      signatureList = _transitionList.get(destination);
    }
    else
    {
      signatureList = new HashSet<>();
      _transitionListOrder.add(destination);
    }

    signatureList.add(signature);
    _transitionList.put(destination, signatureList);
  }

  public Hashtable<String, HashSet<String>> getTransitionList()
  {
    // Returns the live table, so changes made by the caller affect this state.
    return _transitionList;
  }

  public ArrayList<String> getTransitionListOrder()
  {
    return _transitionListOrder;
  }

  public PolicyStateBranchList getPolicyStateBranchList(Context context)
  {
    // Passes the policy name stored at construction, which decides whether the next-state fallback
    // applies.
    return PolicyStateBranchList.createPolicyStateBranchList(context, this, _policyName);
  }

  public PolicyStateBranchList getPolicyStateBranchList(Context context, String targetState)
  {
    return PolicyStateBranchList.createPolicyStateBranchList(context, this, _policyName, targetState);
  }
}
