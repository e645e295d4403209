/*
 * Builds the outgoing branches of a PolicyState, either all of them or only the one toward a named
 * target. With recorded transitions, one branch per destination is produced in PolicyState's
 * first-seen order, carrying that destination's signature set. Without any, a single branch with
 * no signatures leads to the next state, unless the policy name starts with VPLM or no next state
 * is set. getSignatureNames flattens the signature names of all branches in list order.
 */
package com.lanvebex.lifecycle.services;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;

import matrix.db.Context;
import matrix.util.List;

public class PolicyStateBranchList extends List<PolicyStateBranch>
{

  private static final long serialVersionUID = -4597641669101839489L;

  public static PolicyStateBranchList createPolicyStateBranchList(Context context,
                                                                  PolicyState state, String policy)
  {
    PolicyStateBranchList list = new PolicyStateBranchList();

    Hashtable<String, HashSet<String>> branchList = state.getTransitionList();

    // The implicit next-state branch is used only when no explicit transition exists;
    // VPLM-prefixed policies get an empty list here.
    if (null == branchList || branchList.size() == 0)
    {
      if ( ! policy.startsWith("VPLM"))
      {
        String nextState = state.getNextStateName();
        // A null or blank next-state name yields an empty list.
        if (null != nextState && ! nextState.trim().isEmpty())
        {
          PolicyStateBranch branch = new PolicyStateBranch(state.getName(), state.getNextStateName());
          list.add(branch);
        }
      }
    }
    else
    {
      ArrayList<String> stateTransitionOrder = state.getTransitionListOrder();
      int size_statetrans = stateTransitionOrder.size();
      for (int pos_transition = 0; pos_transition < size_statetrans; pos_transition++)
      {
        String transitionName = stateTransitionOrder.get(pos_transition);
        final HashSet<String> set = branchList.get(transitionName);
        PolicyStateBranch branch = new PolicyStateBranch(state.getName(), transitionName);
        // The set is the same object stored in the state's table, not a copy.
        branch.addSignatureSet(set);
        list.add(branch);
      }
    }

    return list;
  }

  public static PolicyStateBranchList createPolicyStateBranchList(Context context,
                                                                  PolicyState state, String policy, String branchName)
  {
    PolicyStateBranchList list = new PolicyStateBranchList();

    Hashtable<String, HashSet<String>> branchList = state.getTransitionList();

    if (null == branchList || branchList.size() == 0)
    {
      if ( ! policy.startsWith("VPLM"))
      {
        String nextState = state.getNextStateName();
        if (null != nextState && ! nextState.trim().isEmpty())
        {
          // Same fallback, but the implicit branch is kept only if its target equals branchName.
          if (nextState.contentEquals(branchName))
          {
            PolicyStateBranch branch = new PolicyStateBranch(state.getName(), state.getNextStateName());
            list.add(branch);
          }
        }
      }
    }
    else
    {
      ArrayList<String> stateTransitionOrder = state.getTransitionListOrder();
      int size_statetrans = stateTransitionOrder.size();
      for (int pos_transition = 0; pos_transition < size_statetrans; pos_transition++)
      {
        String transitionName = stateTransitionOrder.get(pos_transition);

        // Only the destination equal to branchName is kept, so an unknown target gives an empty
        // list.
        if ((null != transitionName) && (transitionName.equals(branchName)))
        {
          final HashSet<String> set = branchList.get(transitionName);
          PolicyStateBranch branch = new PolicyStateBranch(state.getName(), transitionName);
          branch.addSignatureSet(set);
          list.add(branch);
        }
      }
    }

    return list;
  }

  public ArrayList<String> getSignatureNames()
  {
    ArrayList<String> list = new ArrayList<>();

    int size = this.size();
    for (int i = 0; i < size; ++i)
    {
      PolicyStateBranch branch = this.get(i);
      HashSet<String> signatureList = branch.getSignatureSet();
      // Names are appended per branch without de-duplication, so a signature on two branches
      // appears twice; implicit branches contribute nothing because their set is empty.
      for (String name : signatureList)
      {
        list.add(name);
      }
    }

    return list;
  }
}
