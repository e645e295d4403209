/*
 * Carries a status string, data and an error code, and each constructor sets status to success or
 * error.
 */
package com.lanvebex.rest.service.response;

import com.lanvebex.lifecycle.extensibility.IRelatedNode;
import com.lanvebex.lifecycle.extensibility.expand.ExpandResponse;
import com.lanvebex.lifecycle.extensibility.expand.MissingRootException;

import java.util.List;

public class RelatedObjectsResponse {
	public String status;
	public String data = null;
	public int errorcode = 0;
	private String expandJSON;

	public RelatedObjectsResponse(int errorcode) {
		status = "error";
		this.errorcode = errorcode;
	}

	/**
	 * If MissingRootException is thrown, status becomes error while data stays null and errorcode
	 * stays 0.
	 */
	public RelatedObjectsResponse(List<IRelatedNode> result) {
		status = "success";
		try {
			this.data = ExpandResponse.fromResultAsJSON((List) result);
		} catch (MissingRootException e) {
			status = "error";
		}
	}

	/**
	 * data stays null, and this JSON is readable only through getExpandJSON.
	 */
	public RelatedObjectsResponse(String expandJSON) {
		status = "success";
		this.expandJSON = expandJSON;
	}

	public String getExpandJSON() {
		return this.expandJSON;
	}

}
