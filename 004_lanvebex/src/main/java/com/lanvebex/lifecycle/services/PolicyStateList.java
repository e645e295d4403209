/*
 * Reads a policy's lifecycle through MQL and turns it into PolicyState entries. Both builders
 * first print the policy's states as one bar-separated line and take each state's previous and
 * next neighbours from its position. They then print that state's signatures and branches and pair
 * them onto the entry with setTransition. createPolicyState appends only the named state to a
 * caller-supplied list, while createPolicyStates builds a new list of all states.
 */
package com.lanvebex.lifecycle.services;

import java.util.ArrayList;
import java.util.Arrays;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.List;
import matrix.util.MatrixException;

public class PolicyStateList extends List<PolicyState>
{

	private static final long serialVersionUID = 7242417299180328070L;


	/**
	 * Dump separator passed to MQL. Results are split on the escaped regex form of this same
	 * character, so the two must change together.
	 */
	private static final String	BAR ="|";

	public PolicyStateList() {
		super();
	}

/*****************************************************************************************************
 *  			Create one particular state in the state list of a given policy
 */
    public static boolean createPolicyState( Context context, String policyState, String lifecyclePolicy, String currentUser, PolicyStateList policyStateList )
    {
		String	MQL_CMD_PRINT_ALL_STATES ="print policy $1 select $2 dump $3" ;

		ArrayList<String> stmt = null;
		boolean bFound =false;

    	if( null==policyStateList )
    		return false;

    	try
		{
	    	stmt  = new ArrayList<String>();
	    	stmt.addAll(Arrays.asList(lifecyclePolicy,
									  "state",
									  BAR)) ;

			MQLCommand mql = new MQLCommand();
			mql.executeCommand(context, MQL_CMD_PRINT_ALL_STATES, stmt);
			String result = mql.getResult();

			if(null==result || result.trim().isEmpty())
				return false;

			String[] stateList = result.split("\\|");
			int stateListSize  = stateList.length;

			// A single-state policy adds nothing here and returns false, unlike
			// createPolicyStates, which does record that state.
			if(stateListSize == 1)
				return bFound;

			// Every state equal to policyState is handled, so a name that appears twice adds two
			// entries.
			for(int indx = 0 ; indx < stateListSize ; indx++)
			{
				String state = stateList[indx].trim();

				if ( ! state.equals(policyState)) {
					continue;
				}

				//
				// Found the state in the policy
				//
				// Get the previous state
				String previousState ="";
				// Neighbours come from list position. For states A|B|C, B gets previous A and next
				// C, while A has an empty previous and C an empty next.
				if (indx > 0) {
					previousState = stateList[indx - 1].trim();
				}

				//
				// Get the next state
				//
				String nextState = "";
				if (indx != stateListSize - 1) {
					nextState = stateList[indx + 1].trim();
				}
				//
				// The various signature and branches are stored in the policy
				// we are retrieving them
				//
				String MQL_CMD_PRINT_POLICY_PROPS_STATES ="print policy $1 select $2 $3 dump $4";
			   	String select2 = "state[" + state + "].signature";
			   	String select3 = select2 + ".branch";

			   	MQLCommand mql3 = new MQLCommand();
				ArrayList<String> stmt3  = new ArrayList<String>();
		    	stmt3.addAll(Arrays.asList(lifecyclePolicy,
				   						   select2,
				   						   select3)) ;
		    	stmt3.add(BAR) ;
		    	mql3.executeCommand(context, MQL_CMD_PRINT_POLICY_PROPS_STATES, stmt3);

				String result2 = mql3.getResult();

				PolicyState ps =  new PolicyState(state,
												  previousState,
												  nextState,
												  lifecyclePolicy );
				// The entry is added before its signatures are read, so it stays in the list even
				// when the method later returns false.
				policyStateList.add(ps);

				if(null==result2 || result2.trim().isEmpty())
					continue;

				String[] transImpliedList =  result2.split("\\|");
				int sz = transImpliedList.length;

		    	// The dump is read as all signature names followed by all branch names, so
		    	// s1|s2|b1|b2 gives halfSize 2 and pairs (s1,b1) and (s2,b2). A one-value result
		    	// is skipped and leaves bFound unchanged.
		    	if( sz > 1)	// found transitions and implied states
		    	{
					int halfSize = sz/2;
			    	if(halfSize*2 != sz)
			    	{
			    		// An odd count cannot be paired, so the method stops with false.
			    		return false;
			    	}
				   	// true is reported only when the state was found with at least one signature
				   	// pair.
				   	bFound = true;
			    	for( int i=0;i<halfSize;i++)
			    	{
			    		String transition = transImpliedList[i];
			    		String implied    = transImpliedList[i+halfSize];
			    		if(null==transition) {
			    			transition="";
			    		} else {
			    			transition = transition.trim();
			    		}
			    		if(null==implied) {
			    			implied="";
			    		} else {
			    			implied = implied.trim();
			    		}

			    		ps.setTransition(transition,implied);
			    	}
			    }
			}
		}
		catch(MatrixException e)
		{
			// MQL failures are printed and reported as false, and entries already added remain in
			// the list.
			e.printStackTrace();
			return false;
		}
		return bFound;
    }
/**************************************************************************************************
 * 					Create list of state for the current policy
 */
    public static PolicyStateList createPolicyStates(Context context, String lifecyclePolicy)
    {
		String	MQL_CMD_PRINT_ALL_STATES = "print policy $1 select $2 dump $3" ;

		ArrayList<String> stmt = null;
    	try
    	{
	    	stmt  = new ArrayList<String>();
	    	stmt.addAll(Arrays.asList(lifecyclePolicy,
	    							  "state",
	    							  BAR)) ;

	    	MQLCommand mql = new MQLCommand();
	    	mql.executeCommand(context, MQL_CMD_PRINT_ALL_STATES, stmt);
			String result = mql.getResult();

			PolicyStateList pol = new PolicyStateList();

			// No output gives an empty list rather than null.
			if(null==result || result.trim().isEmpty())
				return pol;

			String[] stateList = result.split("\\|");
			int sz  = stateList.length;

			// With one state no signature query runs, and the entry has empty neighbours.
			if(sz == 1)	// single state policy
		    {
				String state = stateList[0].trim();
				pol.add(new PolicyState(state,"","",lifecyclePolicy ));
		    	return pol;
		    }

			boolean bFound = true;

			for(int indx = 0 ; indx < sz ; indx++) {
				String state = stateList[indx].trim();

				//
				// Get the previous state
				String previousState = "";
				if (indx > 0) {
					previousState = stateList[indx - 1].trim();
				}

				//
				// Get the next state (if applicable )
				//
				String nextState = "";
				if (indx != sz - 1) {
					nextState = stateList[indx+1].trim();
				}

				if( bFound ) {
					// Same signature and branch query and pairing as in createPolicyState, here
					// run for every state.
					String MQL_CMD_PRINT_POLICY_PROPS_STATES = "print policy $1 select $2 $3 dump $4";
				   	String select2 = "state[" + state + "].signature";
				   	String select3 = select2 + ".branch";

				   	MQLCommand mql3 = new MQLCommand();
					ArrayList<String> stmt3  = new ArrayList<String>();
			    	stmt3.addAll(Arrays.asList(lifecyclePolicy,
					   						   select2,
					   						   select3)) ;
			    	stmt3.add(BAR) ;
			    	mql3.executeCommand(context, MQL_CMD_PRINT_POLICY_PROPS_STATES, stmt3);

					String result2 = mql3.getResult();

					PolicyState ps =  new PolicyState(state, previousState, nextState, lifecyclePolicy );
			    	pol.add(ps);

			    	if(null==result2 || result2.trim().isEmpty()) {
			    		continue;
			    	}

					String[] transImpliedList =  result2.split("\\|");
					int size = transImpliedList.length;

			    	if( size > 1)	// found transitions and implied states
			    	{
						int halfSize = size/2;
				    	// An odd value count in any state discards everything gathered so far and
				    	// returns an empty list.
				    	if(halfSize*2 != size)
				    	{
				    		pol.clear();
				    		return pol;
				    	}
				    	for( int i=0;i<halfSize;i++)
				    	{
				    		String transition = transImpliedList[i];
				    		String implied    = transImpliedList[i+halfSize];
				    		if(null == transition) {
				    			transition = "";
				    		}
				    		if(null == implied) {
				    			implied = "";
				    		}
				    		ps.setTransition(transition.trim(),implied.trim());
				    	}
				    }
			    } else {
					pol.add(new PolicyState(state, previousState, nextState, lifecyclePolicy ));
				}
			}
    		return pol;
    	}
    	catch(MatrixException e)
    	{
    		// On an MQL failure the partly built list is dropped and a new empty list is returned
    		// below, so callers always get a non-null list.
    		e.printStackTrace();
    	}

    	PolicyStateList pol = new PolicyStateList();
    	return pol;

    }
}
