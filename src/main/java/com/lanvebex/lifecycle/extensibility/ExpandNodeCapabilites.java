/*
 * Integer capability codes for expand nodes, as carried in the integer lists that
 * INode.getCapabilites returns and IEditableNode.setCapabilites takes.
 */
package com.lanvebex.lifecycle.extensibility;

public class ExpandNodeCapabilites {

	// System Reserved
	public final static int Undefined = 0;
	public final static int Duplicate = 1;
	public final static int Reuse = 2;
	public final static int Exclude = 3;
	public final static int ChangeTitle = 4;
	public final static int FollowParent = 5;
	public final static int Branch = 6;
	/**
	 * Max, at 100000, sits far above the reserved codes 0 through 6.
	 */
	public final static int Max = 100000;


}
