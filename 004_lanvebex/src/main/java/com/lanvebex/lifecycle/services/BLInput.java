package com.lanvebex.lifecycle.services;

import com.matrixone.apps.domain.DomainObject;

import matrix.db.Context;
import matrix.db.MQLCommand;
import matrix.util.MatrixException;

public class BLInput
{
	public BLInput(String srcPid, String targetPid){
		SrcPid = srcPid;
		TargetPid = targetPid;
	}
	
	/** current state */
	public String _currentState = "";

	/** destination state */
	public String _toState = "";

	/** Policy */
	public String _policy = "";

	/** object type */
	public String _type = "";

	/** Business object */
	public DomainObject _bo = null; 

	/** Signature */
	public String _signature = null;

	
	public String SrcPid;
	public String TargetPid;

	private String _transitionID = null;


	/**
	 * constructor
	 * @param context the context
	 * @param domainObject the domain object
	 * @param currentState in promote case, current state
	 * @param signature in promote case, signature to approve change state
	 * @param toState in promote case, destination state 
	 * @throws Exception 
	 */
	public BLInput( Context context, DomainObject domainObject, String currentState, String signature, String toState) throws Exception {
		_toState = toState;
		_policy = domainObject.getPolicy( context).getName();
		_currentState = currentState;
		_signature = signature;
		_bo = domainObject;
		_type = domainObject.getTypeName();

	}


	/**
	 * Constructor
	 * @param context the context
	 * @param type  type name to use
	 * @param domainObject the domain object
	 * @throws Exception
	 */
	public BLInput( Context context, String type, DomainObject domainObject) throws Exception {
		_toState = "";
		_policy = domainObject.getPolicy( context).getName();
		_currentState = domainObject.getCurrentState( context).getName();
		_type = type;
		if ( null == _type || _type.isEmpty() )
		{
			_type = domainObject.getType( context);
		}
		_bo = domainObject;
		_transitionID = "";
	}

	
	/**
	 * get the transition ID to go from current state to requested state 
	 * @param context the context
	 * @return the signature found
	 * @throws MatrixException
	 */
	public String getTransitionID( Context context) throws MatrixException {
		if ( null == _transitionID ) {
			_transitionID = findTransitionID( context);
		}
		return _transitionID;
	}


	/**
	 * Get the data of the policy
	 * @param context the context
	 * @param policyName the policyName
	 * @return String data print by MQL command
	 * @throws MatrixException
	 */
	private String getPolicyData( Context context, String policyName) throws MatrixException {
		return executeMQLCommand( context, "print policy $1", policyName);		
	}

	/**
	 * Execute MQL command
	 * @param context the context
	 * @param command the commande to execute
	 * @param parameters the parameters
	 * @return String the result
	 * @throws MatrixException
	 */
	private String executeMQLCommand(Context context, String command, String... parameters) throws MatrixException {
		MQLCommand mql = new MQLCommand();
		mql.open(context);
		mql.executeCommand( context, command, parameters);

		String result = mql.getResult();
		if ( result == null || result.length() == 0) {
			throw new MatrixException( mql.getError());
		}
		return result;
	}

	/**
	 * <<Routine>> Search the signature used for a transition from the current state to a particular state
	 * @param context the context
	 * @return String the signature found.
	 * @throws MatrixException
	 */
	private String findTransitionID(Context context) throws MatrixException {
		String policyData = getPolicyData(context, _policy);
		String[] multiLineTags = policyData.split("\\n\\s\\s\\w");
		for (int i = 0; i < multiLineTags.length; i++) {
			if ( multiLineTags[i].startsWith("tate " + _currentState)) {
				String[] subTags = multiLineTags[i].split("\\n\\s\\s\\s\\s\\w");
				for (int j = 0; j < subTags.length; j++) {
					if ( subTags[j].startsWith("ignature ") && subTags[j].indexOf("branch " + _toState) > 0){
						return subTags[j].substring("ignature ".length(), subTags[j].indexOf("\n"));
					}
				}
			}
		}
		return "";
	}

}
