/*
 * Builds the response body for a capabilities request. The no-arg constructor marks success with
 * errorcode 0, and the int constructor marks an error with the given code. Providers are appended
 * to either the primary or the secondary list.
 */
package com.lanvebex.rest.service.response;

import java.util.ArrayList;
import java.util.List;

public class GetCapabilitesResponse {

	public String status;
	public int errorcode = 0;
	public List<ProviderCapabilites> providers = new ArrayList<ProviderCapabilites>();
	public List<ProviderCapabilites> secondaryProviders = new ArrayList<ProviderCapabilites>();

	public GetCapabilitesResponse() {
		status = "success";
	}
	
	public GetCapabilitesResponse(int errorcode) {
		status = "error";
		this.errorcode = errorcode;
	}

	public void addProvider(ProviderCapabilites p) {
		providers.add(p);
	}
	
	public void addSecondaryProvider(ProviderCapabilites p) {
		secondaryProviders.add(p);
	}

}
