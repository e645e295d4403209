package com.lanvebex.lifecycle.services;

/**
 * Holder for an object id together with its relationship data.
 */
public class CompletedObj
{

	/**
	 * pid of the object.
	 */
	public String pid;

	/**
	 * relationship id.
	 */
	public String relid;

	/**
	 * type of the object.
	 */
	public String type;

	/**
	 * relationship type.
	 */
	public String relType;

	/**
	 * Arguments are in order: pid, relationship id, object type, relationship type. Each is stored
	 * as given, and null is accepted.
	 */
	public CompletedObj(final String p, final String r, final String t, final String rt)
	{
		pid = p;
		relid = r;
		type = t;
		relType = rt;
	}

}
