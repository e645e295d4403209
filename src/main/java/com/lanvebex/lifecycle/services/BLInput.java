/*
 * Carries the input for a business-logic call on one business object, either as a source and
 * target id pair or as an object with its policy, type, current state and target state. The
 * transition id is found lazily: getTransitionID prints the policy through MQL, keeps the block
 * for the current state and returns the signature whose text holds "branch" and the target state.
 * The result is cached in _transitionID. The three-argument constructor sets it to an empty
 * string, so objects built that way never query the policy.
 */
package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.DomainConstants;
import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class BLInput {
	public String SrcPid; 
	public String TargetPid; 
	
	public BLInput(String iSource, String iTarget) {
		SrcPid = iSource;
		TargetPid = iTarget;
	}
	
	/**
	 * Default empty strings apply when only the id pair constructor is used.
	 */
	public String _currentState = "";
	public String _toState = "";
	public String _policy = "";
	public String _type = "";
	public DomainObject _bo = null;
	public String _signature = null;
	/**
	 * Null means not yet looked up; an empty string means no match was found or the three-argument
	 * constructor was used.
	 */
	private String _transitionID = null;

	/**
	 * Constructor
	 */
	public BLInput(matrix.db.Context context, DomainObject bo, String currentState, String signature, String toState) throws Exception {
		_toState = toState;
		_policy = bo.getPolicy(context).getName();
		_currentState = currentState;
		_signature = signature;
		_bo = bo;
		_type = bo.getTypeName(context);
	}

	public BLInput(matrix.db.Context context, String type, DomainObject bo) throws Exception {
		_toState = "";
		_policy = bo.getPolicy( context ).getName();
		// The current state is read from the database rather than passed in.
		_currentState = bo.select(context, DomainConstants.SELECT_CURRENT, false);
		_type = type;
		// A null or empty type argument falls back to the object's own type.
		if( (null == _type) || _type.isEmpty()) {
			_type = bo.getType(context);
		}
		_bo = bo;
		_transitionID = "";
	}

	public String getTransitionID(Context context) throws MatrixException {
		if( null == _transitionID ) {
			_transitionID = findTransitionID(context);
		}
		return _transitionID;
	}

	private String getPolicyData( Context context, String policyName ) throws MatrixException {
		String _MQL_CAPTURE_POLICY_DATA_ = "print policy $1";
		return BLInput.execute(context, _MQL_CAPTURE_POLICY_DATA_, policyName);
	}

	private static String execute(matrix.db.Context context, String mqlCommand, String... params) throws MatrixException {
		MQLCommand os = new MQLCommand();
		os.open(context);
		os.executeCommand(context, mqlCommand, params);
		String result = os.getResult();
		// Empty MQL output is treated as failure and turned into a MatrixException carrying the
		// command's error text.
		if (result == null || result.length() == 0) {
			throw new MatrixException(os.getError());
		}
		return result;
	}

	private String findTransitionID(Context context) throws MatrixException {
		String policyData = this.getPolicyData(context, _policy);

		// Keep only relevant search area
		String[] tokens = policyData.split("\\n\\s\\s\\w");
		for (int i = 0; i < tokens.length; i++) {
			// State processing 
			if (!tokens[i].startsWith("tate " + _currentState))
				continue;
			
			// Transition processing
			String[] subtokens = tokens[i].split("\\n\\s\\s\\s\\s\\w");
			for (int j = 0; j < subtokens.length; j++) {
				// signature contains transition id
				if (!subtokens[j].startsWith("ignature "))
					continue;
				// Index zero holds "ignature ", so any real match sits past it and passes this
				// test.
				if (subtokens[j].indexOf("branch " + _toState) <= 0)
					continue;

				// Takes the text between "ignature " and the first newline, e.g. "ignature
				// Approve\n..." gives "Approve".
				String transitionID = subtokens[j].substring("ignature ".length(), subtokens[j].indexOf("\n"));
				return transitionID;
			}
		}
		// Empty when no state block or signature matches the current and target states.
		return "";
	}
}
