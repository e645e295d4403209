/*
 * Failed form of the federated expand result: each constructor records the error code and sets
 * success to false, while the node list keeps its empty default.
 */
package com.lanvebex.lifecycle.extensibility.expand;

/**
 * This result will be expand when result is not successful
 *
 */
public class ExpandFederatedErrorResult extends ExpandFederatedResult {

	public ExpandFederatedErrorResult(int errorCode) {
		this.errorcode = errorCode;
		this.success = false;
	}
	public ExpandFederatedErrorResult(int errorCode, Exception ex) {
		this.errorcode = errorCode;
		this.success = false;
	}
	public ExpandFederatedErrorResult(int errorCode, String pMessage) {
		this.errorcode = errorCode;
		// Only this constructor replaces the inherited empty message.
		this.errorMessage = pMessage;
		this.success = false;
	}
}
