/*
 * Pairs a function's success flag with its payload, stored as result or error text.
 */
package com.lanvebex.lifecycle.asyncOperation;

public class AsyncOperationResult {
	public boolean success;	
	public String payload;
	
	public AsyncOperationResult(boolean success, String payload) {
		this.success = success;
		this.payload = payload;
	}
}
