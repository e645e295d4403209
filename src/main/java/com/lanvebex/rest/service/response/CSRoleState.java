/*
 * Holds the status of one role string. The boolean constructor sets IsPrivate, while the string
 * constructor marks the entry as an error and stores the error text.
 */
package com.lanvebex.rest.service.response;

public class CSRoleState {
	public String CSRole;
	public boolean IsPrivate = false;
	public boolean IsError = false;
	public String ErrorString = "";

	/**
	 * IsError stays false and ErrorString stays empty.
	 */
	public CSRoleState(String _CSRole, boolean _IsPrivate) {
		this.CSRole = _CSRole;
		this.IsPrivate = _IsPrivate;
	}

	public CSRoleState(String _CSRole, String _ErrorString) {
		this.CSRole = _CSRole;
		this.IsError = true;
		this.ErrorString = _ErrorString;
	}
}
