/*
 * Collects a capabilities reply. The no-argument constructor sets status to success, the int
 * constructor sets it to error with that code, and providers, secondary providers and validation
 * failures build up in lists that start empty.
 */
package com.lanvebex.rest.service.response;

import com.lanvebex.lifecycle.extensibility.ValidationFailure;

import java.util.ArrayList;
import java.util.List;

public class GetCapabilitesResponse {
	public GetCapabilitesResponse() {
		status = "success";
	}
	public GetCapabilitesResponse(int _errorCode) {
		status = "error";
		errorcode = _errorCode;
	}
	/**
	 * Stays zero unless the error constructor ran.
	 */
	public int errorcode = 0;
	public String status;
	public List<ProviderCapabilites> providers = new ArrayList<ProviderCapabilites>();
	public List<ProviderCapabilites> secondaryProviders = new ArrayList<ProviderCapabilites>();
	public List<ValidationFailure> validationFailures = new ArrayList<ValidationFailure>();
	
	public void addProvider(ProviderCapabilites p) {
		providers.add(p);
	}

	public void addSecondaryProvider(ProviderCapabilites p) {
		secondaryProviders.add(p);
	}
}
