/*
 * UUID keys for providers, parsed once at class load. Expand and RelatedObjects differ from the
 * same-named CapabilityConstant values, so the two sets must not be mixed up.
 */
package com.lanvebex.lifecycle.extensibility;

import java.util.UUID;

public class ProviderConstants {

	public final static UUID Expand = UUID.fromString("a46ae135-adb0-439d-b352-acae846fcde4");
  
	public final static UUID Duplicate = UUID.fromString("c6c43510-dc6f-476f-ae8f-88a7413c305e");
	
	public final static UUID RelatedObjects = UUID.fromString("38f793bb-256c-46e9-81df-3f7e7cec753e");
	
	public final static UUID Validate = UUID.fromString("dfa0f01f-6f0d-4ad8-94de-1a464b5e11fc");
	
	public final static UUID ComposeeOptions = UUID.fromString("33262c8e-564c-439c-befd-3c7f6f5a14a4");
	
}
