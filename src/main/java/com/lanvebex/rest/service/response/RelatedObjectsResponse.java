/*
 * Carries a related-objects reply in one of three forms, chosen by the constructor: an error code;
 * a node list rendered to JSON into data; or a ready JSON string kept in expandJSON and read
 * through getExpandJSON.
 */
package com.lanvebex.rest.service.response;

import com.lanvebex.lifecycle.extensibility.IRelatedNode;
import com.lanvebex.lifecycle.extensibility.expand.ExpandException;
import com.lanvebex.lifecycle.extensibility.expand.ExpandResponse;
import com.lanvebex.lifecycle.extensibility.expand.MissingRootException;

import java.util.List;

public class RelatedObjectsResponse {
	public String data = null;
	
	public String status;
	public int errorcode = 0;
	private String expandJSON;
	
	public RelatedObjectsResponse(int _errorCode){
		status = "error";
		errorcode = _errorCode;
	}
	public RelatedObjectsResponse(List<IRelatedNode> _data){
		status = "success";
		// If rendering throws MissingRootException or ExpandException, status becomes error, data
		// stays null and errorcode remains 0.
		try {
			this.data = ExpandResponse.fromResultAsJSON((List) _data);	
		}
		catch (MissingRootException mre) { status = "error"; }
		catch (ExpandException ee) { status = "error"; }
	}
	public RelatedObjectsResponse(String _data) {
		status = "success";
		this.expandJSON = _data;
	}
	public String getExpandJSON() {
		return expandJSON;
	}
}
