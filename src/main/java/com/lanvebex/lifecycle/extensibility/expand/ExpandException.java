/*
 * Checked exception that carries a numeric error code, plus an inner exception or a message
 * depending on the constructor; the field not set stays null.
 */
package com.lanvebex.lifecycle.extensibility.expand;

public class ExpandException extends Exception {

	private static final long serialVersionUID = 1L;

		public int errorCode;
		public Exception innerException = null;
		public String errorMessage = null;

	public ExpandException (int code) {

		this.errorCode = code;
	}
	public ExpandException (int code, Exception ex) {
		this.errorCode = code;
		this.innerException = ex;
	}
	public ExpandException (int code,String msg) {
		this.errorCode = code;
		this.errorMessage = msg;
	}
}
