/*
 * Wraps any object as data next to a fixed success status.
 */
package com.lanvebex.rest.service.response;

public class SuccessWithData {
	public String status="success";
	public Object data;
	
	public SuccessWithData(Object _data){
		data = _data;
	}
}
