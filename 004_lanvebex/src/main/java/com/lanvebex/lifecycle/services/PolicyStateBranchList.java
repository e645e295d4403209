/*
 * Builds ordered lists of the outgoing branches of a PolicyState, each branch carrying the
 * signature set of its transition. One factory returns every transition and the other returns only
 * a named one. When the state has no transition table, both fall back to a single branch toward
 * the next state, or to none. getSignatureNames flattens the signatures of all branches in list
 * order.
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

	public PolicyStateBranchList() {
		super();
	}

    public static PolicyStateBranchList createPolicyStateBranchList(Context ctx,PolicyState p, String alreadyRemovedStateName) {

		PolicyStateBranchList pol = new PolicyStateBranchList();

    	Hashtable<String, HashSet<String>> transitionTable = p.getTransitionList();

    	// Fallback: an absent or empty table yields at most one branch, named after the next
    	// state. A null or blank next state gives an empty list.
    	if (null==transitionTable || (0 == transitionTable.size())) {
			String stateName  = p.getNextStateName() ;
    		if((null != stateName) && (!stateName.trim().isEmpty()))
    			pol.add((new PolicyStateBranch(p.getName(), p.getNextStateName())));
    		return pol;
    	}

		// Walking the order list rather than the hashtable keeps branches in policy order. Each
		// name's signatures are looked up in the table.
		ArrayList<String> arr = p.getTransitionListOrder();
    	int arrSize  = arr.size();

    	//
    	// if the state (in this particular policy) has one or several branches
    	// each one is stored in the order as defined in the policy
    	//
    	for(int indx =0; indx<arrSize; indx++) {
    		String transitionName = (String)arr.get(indx);
    		HashSet<String> signature = transitionTable.get(transitionName);
    		PolicyStateBranch psb2 = new PolicyStateBranch(p.getName(),transitionName);
    		psb2.addSignatureSet(signature);
    		pol.add(psb2);
    	}

    	return pol;
    }

    public static PolicyStateBranchList createPolicyStateBranchList(Context ctx,PolicyState p, String alreadyRemovedStateName, String  transitionName) {

		PolicyStateBranchList pol = new PolicyStateBranchList();

    	Hashtable<String, HashSet<String>> transitionTable = p.getTransitionList();

    	if (null==transitionTable || (0 == transitionTable.size())) {
			String stateName  = p.getNextStateName() ;
    		if((null != stateName) && (!stateName.trim().isEmpty())) {
    			// In the fallback, the branch is added only when the next state name exactly
    			// equals the requested transition name.
    			if(stateName.contentEquals(transitionName)) {
    				pol.add((new PolicyStateBranch(p.getName(), p.getNextStateName())));
    			}
    		}
    		return pol;
    	}

		ArrayList<String> arr = p.getTransitionListOrder();
    	int arrSize  = arr.size();

    	//
    	// if the state (in this particular policy) has one or several branches
    	// each one is stored in the order as defined in the policy
    	//
    	for(int indx =0; indx<arrSize; indx++)
		{
    		String transName = arr.get(indx);
    		// Null entries in the order list are skipped before the equals comparison below.
    		if(null==transName) {
    			continue;
    		}
			// Every matching entry is added, so a name repeated in the order list produces
			// repeated branches.
			if (transName.equals(transitionName)) {
				HashSet<String> signature = transitionTable.get(transName);

				PolicyStateBranch psb2 = new PolicyStateBranch(p.getName(), transName);
				psb2.addSignatureSet(signature);
				pol.add(psb2);
			}
		}
    	return pol;
    }

    public ArrayList<String> getSignatureNames()
    {
    	ArrayList<String> arr = new ArrayList<String>();

    	int sz = super.size();

    	for(int i=0;i<sz;i++)
    	{
    		PolicyStateBranch psb = get(i);
    		HashSet<String> set = psb.getSignatureSet();

    		// Duplicates across branches are kept. For example, two branches that both require
    		// Approve list it twice.
    		for(String sig  : set)
    			arr.add(sig);
    	}
    	return arr;
    }

}
